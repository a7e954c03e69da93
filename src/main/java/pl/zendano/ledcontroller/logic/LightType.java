package pl.zendano.ledcontroller.logic;

/**
 * Light kinds, each with its own ColorModel in ApplicationController.
 */
public enum LightType {RGB, White, WarmWhiteColdWhite }
