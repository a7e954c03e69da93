package pl.zendano.ledcontroller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class InstructionsActivity extends AppCompatActivity {

    /**
     * URI prefix that the image loader reads as a drawable resource; loadImages appends a resource
     * number to it.
     */
    static public final String DRAWABLE = "drawable://";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader is a process-wide singleton and must be initialised before displayImage is
        // called in loadImages, so this comes first; it uses a default configuration built from
        // this context.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // Every later setup step looks up its views in this layout, so setContentView must run
        // before them.
        setContentView(R.layout.activity_instructions);
        setupHeaders();
        loadImages();
        setupLinks();
        setupTabs();
        setupTextSpans();
    }

    /**
     * Replaces single characters of three driver instruction strings with number icons, and puts
     * larger icons above the three plug legends.
     */
    private void setupTextSpans() {
        final TextView driver2Instruction = findViewById(R.id.driver_2_instruction);
        Drawable no1Icon = getApplicationContext().getResources().getDrawable(R.drawable.no_1_white);
        // An ImageSpan draws its drawable at the drawable's bounds, so each icon is sized to a
        // square one text line high. The height is taken from the driver 2 view and reused for all
        // three strings.
        no1Icon.setBounds(0, 0, driver2Instruction.getLineHeight(), driver2Instruction.getLineHeight());
        Drawable no2GreyIcon = getApplicationContext().getResources().getDrawable(R.drawable.no_2_grey);
        no2GreyIcon.setBounds(0, 0, driver2Instruction.getLineHeight(), driver2Instruction.getLineHeight());
        Drawable no3GreyIcon = getApplicationContext().getResources().getDrawable(R.drawable.no_3_grey);
        no3GreyIcon.setBounds(0, 0, driver2Instruction.getLineHeight(), driver2Instruction.getLineHeight());

        ImageSpan no1_white = new ImageSpan(no1Icon);
        ImageSpan no2_grey = new ImageSpan(no2GreyIcon);
        ImageSpan no3_grey = new ImageSpan(no3GreyIcon);

        SpannableString driver2Text = new SpannableString(getString(R.string.instruction_driver_2));
        // Offsets count characters of the string resource: this span covers the one character at
        // index 39 and draws the icon in its place. The string must be at least 46 characters
        // long, or setSpan throws.
        driver2Text.setSpan(no1_white, 39, 40, 0);
        driver2Text.setSpan(no2_grey, 45, 46, 0);

        driver2Instruction.setText(driver2Text);

        final TextView driver3Instruction = findViewById(R.id.driver_3_instruction);
        SpannableString driver3Text = new SpannableString(getString(R.string.instruction_driver_3));
        // The same span objects are attached again here, at indices 55 and 61, so the driver 3
        // string must be at least 62 characters long.
        driver3Text.setSpan(no1_white, 55, 56, 0);
        driver3Text.setSpan(no3_grey, 61, 62, 0);

        driver3Instruction.setText(driver3Text);

        final TextView driver4Instruction = findViewById(R.id.driver_4_instruction);
        SpannableString driver4Text = new SpannableString(getString(R.string.instruction_driver_4));
        // Only the grey number 3 is placed in the driver 4 text, at index 43.
        driver4Text.setSpan(no3_grey, 43, 44, 0);

        driver4Instruction.setText(driver4Text);

        // plug numbers
        final TextView plug1LegendText = findViewById(R.id.plug_1_legend);
        final float density = getApplicationContext().getResources().getDisplayMetrics().density;
        // Converts 35 dp to pixels, rounding to the nearest pixel. At density 2.0, 35 × 2 + 0.5 =
        // 70.5, which truncates to 70; at density 1.5, 52.5 + 0.5 gives 53.
        final int pixels = (int) (35 * density + 0.5f);

        Drawable plugLegendImage = getApplicationContext().getResources().getDrawable(R.drawable.no_1_white);
        // setCompoundDrawables draws the drawable at its current bounds, so they must be set
        // first; the drawable goes in the top slot, above the legend text.
        plugLegendImage.setBounds(0, 0, pixels, pixels);
        plug1LegendText.setCompoundDrawables(null, plugLegendImage, null, null);

        final TextView plug2LegendText = findViewById(R.id.plug_2_legend);
        // Plugs 2 and 3 get the same sizing and top placement, using the grey icons.
        plugLegendImage = getApplicationContext().getResources().getDrawable(R.drawable.no_2_grey);
        plugLegendImage.setBounds(0, 0, pixels, pixels);
        plug2LegendText.setCompoundDrawables(null, plugLegendImage, null, null);

        final TextView plug3LegendText = findViewById(R.id.plug_3_legend);
        plugLegendImage = getApplicationContext().getResources().getDrawable(R.drawable.no_3_grey);
        plugLegendImage.setBounds(0, 0, pixels, pixels);
        plug3LegendText.setCompoundDrawables(null, plugLegendImage, null, null);
    }

    /**
     * A TabHost found with findViewById needs setup() before any tab is added. The two tabs get
     * the tags "tab1" and "tab2" and take their content from views already in the layout.
     */
    private void setupTabs() {
        TabHost tabHost = findViewById(R.id.instructionTabs);
        tabHost.setup();
        setNewTab(this, tabHost, "tab1", R.string.instruction_tab_1, android.R.drawable.star_on, R.id.instructionTab1, R.drawable.tab1_selector);
        setNewTab(this, tabHost, "tab2", R.string.instruction_tab_2, android.R.drawable.star_on, R.id.instructionTab2, R.drawable.tab2_selector);
    }

    /**
     * Builds one tab. Its indicator is a view inflated from the tab layout, carrying the title
     * text and a background selector, and its content is the view with contentID inside the host.
     */
    private void setNewTab(final Context context, final TabHost tabHost, final String tag, final int title, final int icon, final int contentID, final int backgroundSelector) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        String titleString = getString(title);
        // Inflated with a null parent; the TabHost attaches the indicator itself when the tab is
        // added.
        View view = LayoutInflater.from(context).inflate(R.layout.tab, null);
        TextView tv = view.findViewById(R.id.tabsText);
        tv.setText(titleString);
        view.setBackground(getApplicationContext().getResources().getDrawable(backgroundSelector));
        tabSpec.setIndicator(view);
        tabSpec.setContent(contentID);
        tabHost.addTab(tabSpec);
    }

    /**
     * Turns the word "here" in the RGB, warm/cold and white instructions into a link. All three
     * share one span, whose click scrolls to the effects description.
     */
    private void setupLinks() {
        final ScrollView scrollView = findViewById(R.id.scrollView);
        final LinearLayout effectsDescription = findViewById(R.id.effects_instructions_scrollview);
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Asking the ScrollView to focus the effects layout makes it scroll that child
                // into view.
                scrollView.requestChildFocus(effectsDescription, effectsDescription);
            }
        };
        TextView text = findViewById(R.id.rgb_3_instruction);
        String textValue = text.getText().toString();
        SpannableString ss = new SpannableString(textValue);
        // The span covers the first "here" in the text, four characters from its start. If the
        // word is absent, indexOf gives -1 and setSpan throws.
        int start = textValue.indexOf("here");
        ss.setSpan(cs, start, start + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        // The view's text is replaced by a spannable copy of itself, so the layout's string must
        // already hold the word.
        text.setText(ss);

        TextView wwcwText = findViewById(R.id.wwcw_3_instruction);
        textValue = wwcwText.getText().toString();
        SpannableString wwcwSs = new SpannableString(textValue);
        // Same lookup on the warm/cold text; only its first "here" becomes the link.
        start = textValue.indexOf("here");
        wwcwSs.setSpan(cs,
                start,
                start + 4,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        wwcwText.setMovementMethod(LinkMovementMethod.getInstance());
        wwcwText.setText(wwcwSs);

        TextView whiteText = findViewById(R.id.white_2_instruction);
        textValue = whiteText.getText().toString();
        SpannableString whiteSs = new SpannableString(textValue);
        // Same again for the white instruction text.
        start = textValue.indexOf("here");
        whiteSs.setSpan(cs,
                start,
                start + 4,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        whiteText.setMovementMethod(LinkMovementMethod.getInstance());
        whiteText.setText(whiteSs);
    }

    /**
     * Fills six header blocks that share one child layout. Each lookup is scoped to its own
     * header, so the common ids headerIcon and headerTitle resolve to that header's views.
     */
    private void setupHeaders() {
        LinearLayout rgbHeader = findViewById(R.id.rgbHeader);
        ImageView rgbIcon = rgbHeader.findViewById(R.id.headerIcon);
        TextView rgbTitle = rgbHeader.findViewById(R.id.headerTitle);

        rgbIcon.setImageResource(R.drawable.rgb);
        rgbTitle.setText(R.string.instruction_rgb_header);

        LinearLayout whiteHeader = findViewById(R.id.whiteHeader);
        ImageView whiteIcon = whiteHeader.findViewById(R.id.headerIcon);
        TextView whiteTitle = whiteHeader.findViewById(R.id.headerTitle);

        whiteIcon.setImageResource(R.drawable.white);
        whiteTitle.setText(R.string.instruction_white_header);

        LinearLayout wwcwHeader = findViewById(R.id.wwcwHeader);
        ImageView wwcwIcon = wwcwHeader.findViewById(R.id.headerIcon);
        TextView wwcwTitle = wwcwHeader.findViewById(R.id.headerTitle);

        wwcwIcon.setImageResource(R.drawable.warm_cold);
        wwcwTitle.setText(R.string.instruction_wwcw_header);

        LinearLayout menubarHeader = findViewById(R.id.menubarHeader);
        ImageView menubarIcon = menubarHeader.findViewById(R.id.headerIcon);
        TextView menubarTitle = menubarHeader.findViewById(R.id.headerTitle);
        View topLine = menubarHeader.findViewById(R.id.headerTopLine);

        // The menu bar header is the only one whose top line is removed from its layout.
        menubarHeader.removeView(topLine);

        // Image id 0 clears the image, and zero width and padding leave the header with only its
        // title; the effects header below is handled the same way.
        menubarIcon.setMaxWidth(0);
        menubarIcon.setPadding(0, 0, 0, 0);
        menubarIcon.setImageResource(0);
        menubarTitle.setText(R.string.instruction_menubar_header);

        LinearLayout devicesHeader = findViewById(R.id.devicesHeader);
        ImageView devicesIcon = devicesHeader.findViewById(R.id.headerIcon);
        TextView devicesTitle = devicesHeader.findViewById(R.id.headerTitle);

        devicesIcon.setImageResource(R.drawable.ic_more_vert);
        // Tints the more-options icon white.
        devicesIcon.setColorFilter(Color.WHITE);
        devicesTitle.setText(R.string.instruction_devices_header);

        LinearLayout effectsHeader = findViewById(R.id.effectsHeader);
        ImageView effectsIcon = effectsHeader.findViewById(R.id.headerIcon);
        TextView effectsTitle = effectsHeader.findViewById(R.id.headerTitle);

        effectsIcon.setMaxWidth(0);
        effectsIcon.setPadding(0, 0, 0, 0);
        effectsIcon.setImageResource(0);
        effectsTitle.setText(R.string.instruction_effects_header);

    }

    /**
     * Queues each screenshot, effect and driver image on the shared loader, which loads each one
     * and then sets it on its ImageView.
     */
    private void loadImages() {
        ImageLoader imageLoader = ImageLoader.getInstance();

        // images are addressed by their drawable resource ids
        final ImageView rgbScreen = findViewById(R.id.rgbScreen);
        imageLoader.displayImage(DRAWABLE + 2130837634, rgbScreen);

        final ImageView wwcwScreen = findViewById(R.id.wwcwScreen);
        imageLoader.displayImage(DRAWABLE + 2130837655, wwcwScreen);

        final ImageView whiteScreen = findViewById(R.id.whiteScreen);
        imageLoader.displayImage(DRAWABLE + 2130837610, whiteScreen);

        final ImageView devicesScreen = findViewById(R.id.devicesScreen);
        imageLoader.displayImage(DRAWABLE + 2130837594, devicesScreen);

        final ImageView menubarScreen = findViewById(R.id.menubarScreen);
        imageLoader.displayImage(DRAWABLE + 2130837620, menubarScreen);

        final ImageView effect1Image = findViewById(R.id.effects_1);
        imageLoader.displayImage(DRAWABLE + 2130837596, effect1Image);

        final ImageView effect2Image = findViewById(R.id.effects_2);
        imageLoader.displayImage(DRAWABLE + 2130837595, effect2Image);

        final ImageView effect3Image = findViewById(R.id.effects_3);
        imageLoader.displayImage(DRAWABLE + 2130837643, effect3Image);

        final ImageView effect4Image = findViewById(R.id.effects_4);
        imageLoader.displayImage(DRAWABLE + 2130837608, effect4Image);

        final ImageView effect5Image = findViewById(R.id.effects_5);
        imageLoader.displayImage(DRAWABLE + 2130837609, effect5Image);

        final ImageView effect6Image = findViewById(R.id.effects_6);
        imageLoader.displayImage(DRAWABLE + 2130837638, effect6Image);

        final ImageView effect7Image = findViewById(R.id.effects_7);
        imageLoader.displayImage(DRAWABLE + 2130837635, effect7Image);

        final ImageView driver1Image = findViewById(R.id.driver_instruction_1);
        imageLoader.displayImage(DRAWABLE + 2130837587, driver1Image);

        final ImageView driver2Image = findViewById(R.id.driver_instruction_2);
        imageLoader.displayImage(DRAWABLE + 2130837588, driver2Image);

        final ImageView driver3Image = findViewById(R.id.driver_instruction_3);
        imageLoader.displayImage(DRAWABLE + 2130837589, driver3Image);

        final ImageView driver4Image = findViewById(R.id.driver_instruction_4);
        imageLoader.displayImage(DRAWABLE + 2130837590, driver4Image);
    }

}
