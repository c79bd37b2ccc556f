/*
 * Lets the user swipe through email templates and pick one before choosing recipients. Template
 * names come from the file names in the assets folder "templates", and each page is a preview
 * fragment built from the email fields passed in the starting intent. Swiping from page 1 to page
 * 2 blends the background between two colours in HSV space. The page indicator keeps
 * currentTemplate in step with the shown page, and Next starts RecipientsActivity with that name.
 * A tooltip bubble is shown once, tracked in shared preferences.
 */
package com.meltetec.snap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.meltetec.snap.view.CirclePageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TemplateActivity extends SnapActivity {

    /**
     * Pages 0 and 1 use the first background colour; pages after 1 use the second, and the blend
     * happens only while swiping away from this page.
     */
    private static final int LAST_BG_ONE_PAGE = 1;
    private TemplateFragmentAdapter templateAdapter;
    private ViewPager viewPager;
    private String currentTemplate;
    private String emailTitle;
    private String emailMessage;
    private Uri image;
    private ViewGroup templateBackground;

    /**
     * Background colours converted to HSV once in onCreate, so updateBg only interpolates;
     * interpolateHSV is reused to avoid allocating on every scroll frame.
     */
    private float[] bgOneHSV = new float[3];
    private float[] bgTwoHSV = new float[3];
    private float[] interpolateHSV = new float[3];
    private String imageLink;
    private String buttonTitle;
    private Uri logoUri;
    private SharedPreferences newTemplatesBubbleShown;
    private static final String NEW_TEMPLATES_BUBBLE_SHOWN = "shown_or_not";
    /**
     * Preferences file holding the one-time bubble flag.
     */
    private static final String SHARED_PREF_NAME = "new_templates_bubble_shownd8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_template);
        int bgOne = getResources().getColor(R.color.template_bg_one);
        int bgTwo = getResources().getColor(R.color.template_bg_two);
        Color.colorToHSV(bgOne, bgOneHSV);
        Color.colorToHSV(bgTwo, bgTwoHSV);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        View container = findViewById(R.id.activity_template_container);
        templateBackground = (ViewGroup) findViewById(R.id.template_background);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        container.setBackgroundColor(getResources().getColor(R.color.template_bg_one));
        newTemplatesBubbleShown = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

        // Show bubble once
        if (!getNewTemplatesBubbleShown()) {
            // The flag is stored before the bubble shows, so leaving within the 600 ms delay still
            // counts as shown.
            setNewTemplatesBubbleShown(true);
            container.postDelayed(new Runnable() {
                public void run() {
                    TooltipView tv = new TooltipView(TemplateActivity.this);
                    tv.showNoHighlight(viewPager, R.id.activity_template_container, R.string.new_templates_bubble_message);
                }
            }, 600);
        }

        // Keeps one preview page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset goes from 0 to 1 as page 1 slides out toward page 2, so the
                // colour moves from the first colour to the second.
                if (position == LAST_BG_ONE_PAGE) {
                    updateBg(positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        final List<String> templates = getTemplates();
        templateAdapter = new TemplateFragmentAdapter(templates);
        viewPager.setAdapter(templateAdapter);

        CirclePageIndicator circles = (CirclePageIndicator) findViewById(R.id.circles);
        circles.setFillColor(color);
        circles.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The chosen template follows the indicator's page-selected callback, not the
                // pager's listener above.
                currentTemplate = templates.get(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        circles.setViewPager(viewPager);

        currentTemplate = getIntent().getStringExtra("template");
        if (currentTemplate != null) {
            // An unknown name gives -1 from indexOf, which is raised to 0 so the first template is
            // used.
            int index = templates.indexOf(currentTemplate);
            index = Math.max(index, 0);
            currentTemplate = templates.get(index);
            viewPager.setCurrentItem(index);

            // Sets the starting colour directly, because the scroll callback only changes it
            // during a swipe.
            if (index <= LAST_BG_ONE_PAGE) {
                templateBackground.setBackgroundColor(bgOne);
            } else {
                templateBackground.setBackgroundColor(bgTwo);
            }
        } else {
            currentTemplate = templates.get(0);
        }

        emailTitle = getIntent().getStringExtra("title");
        emailMessage = getIntent().getStringExtra("message");
        image = getIntent().getParcelableExtra("image");
        imageLink = getIntent().getStringExtra("image_link");
        buttonTitle = getIntent().getStringExtra("button_title");
        logoUri = getIntent().getParcelableExtra("logo");
        setTitle(getString(R.string.template));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.next) {
            // Logs the chosen name via FiBa before handing it to the recipients screen.
            FiBa.log(TemplateActivity.this, "Template Selected", "Name", currentTemplate);
            Intent intent = new Intent(this, RecipientsActivity.class);
            intent.putExtra("template", currentTemplate);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds one preview fragment per template name; every fragment gets the same email fields
     * from the intent.
     */
    private class TemplateFragmentAdapter extends FragmentPagerAdapter {

        private final List<String> templates;

        public TemplateFragmentAdapter(List<String> templates) {
            super(getSupportFragmentManager());
            this.templates = templates;
        }

        @Override
        public Fragment getItem(int position) {
            return TemplatePreviewFragment.newInstance(getAccount(), templates.get(position), emailTitle, emailMessage, image, imageLink, buttonTitle, logoUri);
        }

        @Override
        public int getCount() {
            return templates.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String name = templates.get(position);
            // Turns a file name like "new_year" into the title "NEW YEAR"; Locale.US keeps
            // upper-casing the same on every device locale.
            name = name.replace("_", " ");
            name = name.toUpperCase(Locale.US);
            return name;
        }
    }

    /**
     * Blends hue, saturation and value separately; at offset 0.5 each component lies midway
     * between the two colours.
     */
    private void updateBg(float positionOffset) {
        interpolateHSV[0] = interpolate(bgOneHSV[0], bgTwoHSV[0], positionOffset);
        interpolateHSV[1] = interpolate(bgOneHSV[1], bgTwoHSV[1], positionOffset);
        interpolateHSV[2] = interpolate(bgOneHSV[2], bgTwoHSV[2], positionOffset);
        templateBackground.setBackgroundColor(Color.HSVToColor(interpolateHSV));
    }

    /**
     * Linear blend: a=10, b=30, proportion=0.25 gives 10 + 20 * 0.25 = 15.
     */
    float interpolate(float a, float b, float proportion) {
        return (a + ((b - a) * proportion));
    }

    private List<String> getTemplates() {
        ArrayList<String> list = new ArrayList<String>();
        try {
            // Each asset's name is cut at its first dot, so "welcome.html" lists as "welcome"; on
            // an IOException the names collected so far are returned.
            String[] filelist = getAssets().list("templates");
            for (String file : filelist) {
                String[] split = file.split("\\.");
                list.add(split[0]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;
    }

    private void setNewTemplatesBubbleShown (boolean shown) {
        newTemplatesBubbleShown.edit().putBoolean(NEW_TEMPLATES_BUBBLE_SHOWN, shown).apply();
    }

    private boolean getNewTemplatesBubbleShown() {
        // Defaults to false, so a fresh install shows the bubble.
        return newTemplatesBubbleShown.getBoolean(NEW_TEMPLATES_BUBBLE_SHOWN, false);
    }
}
