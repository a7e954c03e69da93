/*
 * Drives the app from the main screen through the devices screen's help menu item to the
 * instructions screen, then checks what that screen shows: section headers and their titles, the
 * two tab labels, the "here" links that scroll the page, the numbered icons inside the driver
 * steps, and the sixteen pictures once they have loaded. Harness.launch and Harness.startNext hand
 * back each activity a click started. The activity field is filled from them before assertHeader
 * or the picture check reads it.
 */
package pl.zendano.ledcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zendano.ledcontroller.Harness.idle;

@RunWith(RobolectricTestRunner.class)
public class InstructionsScreenTest {

    /**
     * Set inside the test only after the instructions screen has started; assertHeader and the
     * picture condition read it, so neither may run before that.
     */
    private InstructionsActivity activity;

    /**
     * Both arguments are resource ids, not text: the header include is found by id, and the text
     * of its headerTitle child is compared with the string resource.
     */
    private void assertHeader(int header, int title) {
        View view = activity.findViewById(header);
        assertEquals(activity.getString(title), ((TextView) view.findViewById(R.id.headerTitle)).getText().toString());
    }

    /**
     * The character at offset must be the digit the icon replaces, and the first ImageSpan over
     * that one character must have been built from the given drawable. With no span there,
     * spans[0] throws, which also fails the test. Example: offset 39 of driver step 2 must hold
     * '1' drawn with no_1_white.
     */
    private void assertIcon(Spanned text, int offset, char number, int drawable) {
        ImageSpan[] spans = text.getSpans(offset, offset + 1, ImageSpan.class);
        assertEquals(number, text.charAt(offset));
        assertEquals(drawable, shadowOf(spans[0].getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theHelpItemOpensTheInstructions() throws Exception {
        MainTabbedActivity main = Harness.launch().get();
        // Each startNext picks up the activity the previous screen launched, so the click or menu
        // action has to come before the matching startNext.
        main.findViewById(R.id.devicesButton).performClick();
        DevicesActivity devices = Harness.startNext(main, DevicesActivity.class).get();
        ((Toolbar) devices.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_showHelpView, 0);
        activity = Harness.startNext(devices, InstructionsActivity.class).get();

        assertHeader(R.id.rgbHeader, R.string.instruction_rgb_header);
        assertHeader(R.id.whiteHeader, R.string.instruction_white_header);
        assertHeader(R.id.wwcwHeader, R.string.instruction_wwcw_header);
        assertHeader(R.id.menubarHeader, R.string.instruction_menubar_header);
        assertHeader(R.id.devicesHeader, R.string.instruction_devices_header);
        assertHeader(R.id.effectsHeader, R.string.instruction_effects_header);
        // The menubar header must lack the headerTopLine view while the rgb header has it, so both
        // outcomes of that divider are pinned.
        assertNull(activity.findViewById(R.id.menubarHeader).findViewById(R.id.headerTopLine));
        assertNotNull(activity.findViewById(R.id.rgbHeader).findViewById(R.id.headerTopLine));

        TabHost tabs = activity.findViewById(R.id.instructionTabs);
        // Each row pairs a tab tag with its expected label; the shadow TabHost finds each tab spec
        // by the tags "tab1" and "tab2".
        String[][] tabTitles = {{"tab1", activity.getString(R.string.instruction_tab_1)}, {"tab2", activity.getString(R.string.instruction_tab_2)}};
        for (String[] tab : tabTitles) {
            // The indicator is taken as a view from the tab spec, so the test checks the tabsText
            // label inside the custom indicator layout.
            View indicator = shadowOf(shadowOf(tabs).getSpecByTag(tab[0])).getIndicatorAsView();
            assertEquals(tab[1], ((TextView) indicator.findViewById(R.id.tabsText)).getText().toString());
        }

        ScrollView scrollView = activity.findViewById(R.id.scrollView);
        // Each of these three instruction texts must hold a clickable span whose covered text is
        // "here", and clicking it must move the scroll view down.
        for (int id : new int[]{R.id.rgb_3_instruction, R.id.wwcw_3_instruction, R.id.white_2_instruction}) {
            TextView text = activity.findViewById(id);
            Spanned spanned = (Spanned) text.getText();
            ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
            assertEquals("here", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
            // Resetting to the top before each click makes a positive scrollY prove that this link
            // moved the page, not the one before it.
            scrollView.scrollTo(0, 0);
            links[0].onClick(text);
            // idle() runs before the position is read so that work queued by the click can finish
            // first.
            idle();
            assertTrue(scrollView.getScrollY() > 0);
        }

        Spanned driver2 = (Spanned) ((TextView) activity.findViewById(R.id.driver_2_instruction)).getText();
        // Offsets are character positions in the rendered text. The digit at each offset must
        // match the icon's number, so a shifted offset fails on the character check as well as on
        // the span.
        assertIcon(driver2, 39, '1', R.drawable.no_1_white);
        assertIcon(driver2, 45, '2', R.drawable.no_2_grey);
        Spanned driver3 = (Spanned) ((TextView) activity.findViewById(R.id.driver_3_instruction)).getText();
        assertIcon(driver3, 55, '1', R.drawable.no_1_white);
        assertIcon(driver3, 61, '3', R.drawable.no_3_grey);
        assertIcon((Spanned) ((TextView) activity.findViewById(R.id.driver_4_instruction)).getText(), 43, '3', R.drawable.no_3_grey);

        // Each row pairs an ImageView id with the drawable it should end up showing; there are
        // sixteen rows, matching the label given to await.
        final int[][] pictures = {
                {R.id.rgbScreen, R.drawable.rgb_screen}, {R.id.wwcwScreen, R.drawable.wwcw_screen},
                {R.id.whiteScreen, R.drawable.white_screen}, {R.id.devicesScreen, R.drawable.devices_screen},
                {R.id.menubarScreen, R.drawable.menubar_screen}, {R.id.effects_1, R.drawable.effects_1},
                {R.id.effects_2, R.drawable.effects_2}, {R.id.effects_3, R.drawable.effects_3},
                {R.id.effects_4, R.drawable.effects_4}, {R.id.effects_5, R.drawable.effects_5},
                {R.id.effects_6, R.drawable.effects_6}, {R.id.effects_7, R.drawable.effects_7},
                {R.id.driver_instruction_1, R.drawable.driver_instruction_1}, {R.id.driver_instruction_2, R.drawable.driver_instruction_2},
                {R.id.driver_instruction_3, R.drawable.driver_instruction_3}, {R.id.driver_instruction_4, R.drawable.driver_instruction_4}};
        // The pictures arrive later, so the test waits up to 10000 for every view to have a
        // drawable; the condition returns false as soon as one is still null.
        Harness.await("the 16 pictures", 10000, new Harness.Condition() {
            @Override
            public boolean holds() {
                for (int[] picture : pictures) {
                    if (((ImageView) activity.findViewById(picture[0])).getDrawable() == null) {
                        return false;
                    }
                }
                return true;
            }
        });
        // A fresh decode of the expected resource is compared with the shown bitmap at the
        // top-left pixel only; the cast requires every view to hold a BitmapDrawable.
        for (int[] picture : pictures) {
            Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(picture[0])).getDrawable()).getBitmap();
            Bitmap expected = BitmapFactory.decodeResource(activity.getResources(), picture[1]);
            assertEquals(expected.getPixel(0, 0), shown.getPixel(0, 0));
        }
    }
}
