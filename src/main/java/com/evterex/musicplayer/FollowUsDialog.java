/*
 * Builds and shows a modal panel of four follow buttons over the given activity, styled from the
 * shared ThemeSettings values. showFollowDialog inflates the layout, gives each button label the
 * same loaded font, attaches one listener object per button and fades the cards in one after
 * another before showing the dialog. Each listener keeps the activity so its click can start a
 * view intent or show a toast, and two of them first look up an installed app package.
 */
package com.evterex.musicplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FollowUsDialog {
    public void showFollowDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        // Window features must be requested before setContentView, so this line has to stay ahead
        // of the layout inflation below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.follow_us_dialog_box);
        // The font is loaded from assets again on every call and shared by all four labels.
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/ProximaNova-Regular.otf");

        LinearLayout fOuter = (LinearLayout)dialog.findViewById(R.id.follow_us_outer);

        // Index 2 gets a fixed dark grey background in place of the theme colour; any other index
        // uses ThemeSettings.themeColor directly.
        if(ThemeSettings.themeIndex == 2)
            fOuter.setBackgroundColor(Color.parseColor("#3D3D3D"));
        else
            fOuter.setBackgroundColor(ThemeSettings.themeColor);

        CardView facebook = (CardView) dialog.findViewById(R.id.fb_follow_button);
        TextView ft = (TextView) dialog.findViewById(R.id.fb_follow_text);
        ft.setTypeface(typeface);
        facebook.setOnClickListener(new FacebookClickListener(activity));
        CardView twitter = (CardView) dialog.findViewById(R.id.twitter_follow_button);
        TextView tt = (TextView) dialog.findViewById(R.id.twitter_follow_text);
        tt.setTypeface(typeface);
        twitter.setOnClickListener(new TwitterClickListener(activity));
        CardView gplus = (CardView) dialog.findViewById(R.id.gplus_follow_button);
        TextView gt = (TextView) dialog.findViewById(R.id.gplus_follow_text);
        gt.setTypeface(typeface);
        gplus.setOnClickListener(new GplusClickListener(activity));
        CardView www = (CardView) dialog.findViewById(R.id.www_follow_button);
        TextView wt = (TextView) dialog.findViewById(R.id.www_follow_text);
        wt.setTypeface(typeface);
        www.setOnClickListener(new WebsiteClickListener(activity));

        // Starting every card at zero opacity is what lets the animations below fade them in;
        // without it they would animate from 1 to 1.
        facebook.setAlpha(0);
        twitter.setAlpha(0);
        gplus.setAlpha(0);
        www.setAlpha(0);

        // Start delays rise by 150 ms per card, so with 300 ms fades the first card is fully
        // visible at 550 ms and the last at 1000 ms.
        facebook.animate().alpha(1).setDuration(300).setStartDelay(250);
        twitter.animate().alpha(1).setDuration(300).setStartDelay(400);
        gplus.animate().alpha(1).setDuration(300).setStartDelay(550);
        www.animate().alpha(1).setDuration(300).setStartDelay(700);

        dialog.show();
    }

    class FacebookClickListener implements View.OnClickListener
    {
        final Activity activity;
        FacebookClickListener(Activity act)
        {
            activity=act;
        }
        @Override
        public void onClick(View view) {
            Intent fbIntent;
            try {
                // getPackageInfo throws when the package is absent, sending control to the catch;
                // both branches end up with a view intent for the same web page.
                activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
                String facebook_id = "1000000000000000";
            fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/Sample-App-"+facebook_id+"/"));
            }
            catch (Exception e) {
                fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/Sample-App-1000000000000000/"));
            }
            activity.startActivity(fbIntent);
        }
    }

    class TwitterClickListener implements View.OnClickListener
    {
        final Activity activity;
        TwitterClickListener(Activity act)
        {
            activity=act;
        }
        @Override
        public void onClick(View v) {
            Intent intent = null;
            try {
                // Only when this lookup succeeds does the intent get FLAG_ACTIVITY_NEW_TASK;
                // otherwise the outer catch builds a plain view intent for the same address.
                activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampleapp"));
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } catch (Exception e) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampleapp"));
                }

            } catch (Exception e) {
                // no Twitter app, revert to browser
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampleapp"));
            }


            activity.startActivity(intent);
        }
    }

    class GplusClickListener implements View.OnClickListener
    {
        final Activity activity;
        GplusClickListener(Activity act)
        {
            activity=act;
        }
        @Override
        public void onClick(View v) {
            // This button opens nothing; a click only shows a short toast.
            Toast.makeText(activity, "Sorry, Please try next time", Toast.LENGTH_SHORT).show();
        }
    }

    class WebsiteClickListener implements View.OnClickListener
    {
        final Activity activity;
        WebsiteClickListener(Activity act)
        {
            activity=act;
        }
        @Override
        public void onClick(View v) {
            // Opens the address with whatever activity handles view intents for it, with no
            // installed-app check.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-app.example/home")));
        }
    }
}
