package pl.zendano.ledcontroller.logic;

/**
 * Effects a ColorModel can run, stored in the database by constant name.
 */
public enum LightFunction {
    Strobe, Flash, Jump3, Jump7, Sleep, Smooth, Color, Fade, On, Off
}
