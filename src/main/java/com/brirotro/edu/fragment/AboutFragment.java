/*
 * Builds the About screen: it inflates the layout, fills in the app version and an ad slot, and
 * wires each link either to an in-app web view or to an external browser. onCreate stores the host
 * Activity in a field that the click listeners and onCreateView then read, and the fragment
 * lifecycle runs onCreate first. onCreateView picks the website URL and which payment links stay
 * visible through a switch on a string literal. setupSocialLinks then stores URLs as tags on the
 * social icons, and the shared socialClickListener opens whatever URL the clicked icon carries. An
 * optional HTML description from string resources is shown in a WebView with long press disabled.
 */
package com.brirotro.edu.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirotro.edu.R;
import com.brirotro.edu.api.ApiClient;
import com.brirotro.edu.activity.SimpleWebViewActivity;
import com.brirotro.edu.utils.AppUtils;

public class AboutFragment extends BaseFragment {
    /**
     * Host Activity captured in onCreate; it is the Context for the package-manager lookups and
     * toasts in the listeners.
     */
    private Context activity;
    /**
     * URL opened by the textView3 click; it is read at click time, so the value assigned later in
     * onCreateView is the one the browser gets.
     */
    private String websiteUrl;

    /**
     * One listener shared by all social icons; the URL comes from the clicked view's tag, so each
     * icon needs a String URL stored by setupSocialLinks before a click can open a page.
     */
    View.OnClickListener socialClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));

            // resolveActivity returns null when no installed app handles ACTION_VIEW for this URI;
            // checking first avoids an ActivityNotFoundException and shows a toast instead.
            if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
                startActivity(browserIntent);
            } else {
                Toast.makeText(activity, R.string.toast_no_internet_browser, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is non-null once the fragment is attached, which happens before onCreate, so
        // the field is set before onCreateView or any click reads it.
        this.activity = getActivity();
        // Called each time the fragment is created; the setup itself lives in ApiClient.
        ApiClient.getInstance().createServiceWithInterceptor();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume rather than once, so the title comes back whenever the screen returns to
        // the foreground, for example after leaving SimpleWebViewActivity.
        setActionBarTitle(getString(R.string.about_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Computed by AppUtils from the Context captured in onCreate.
        String applicationVersionString = AppUtils.getApplicationVersion(activity);

        // loadAd is inherited from BaseFragment; the number is passed through unchanged.
        loadAd(view.findViewById(R.id.adView), 51);

        ((TextView) view.findViewById(R.id.application_version)).setText(applicationVersionString);

        // Opens the terms page inside the app; SimpleWebViewActivity receives its title and page
        // through the "activityTitle" and "loadUrl" extras.
        view.findViewById(R.id.tvPayTmTermsAndConditionsLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), SimpleWebViewActivity.class);
                intent.putExtra("activityTitle", "Terms & Conditions");
                // "edulive".equals("munimji") compares two literals and is false, so the t_c.html
                // address is the one sent.
                intent.putExtra("loadUrl", ("edulive".equals("munimji") ? "https://edu.schoolapp.example/munimji_t_c.html" : "https://edu.schoolapp.example/t_c.html"));
                startActivity(intent);
            }
        });

        view.findViewById(R.id.about_edu_logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Shows a fixed build string as a toast; returning false leaves the long press
                // unconsumed, so the view's default long-click handling can still run.
                Toast.makeText(getActivity(), "2.16.4(2.16.1)", Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        // Same in-app pattern as the terms link; the same literal comparison selects
        // payment_policy.html.
        view.findViewById(R.id.tvPaymentPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), SimpleWebViewActivity.class);
                intent.putExtra("activityTitle", "Payment Policy");
                intent.putExtra("loadUrl", ("edulive".equals("munimji") ? "https://edu.schoolapp.example/munimji_payment_policy.html" : "https://edu.schoolapp.example/payment_policy.html"));
                startActivity(intent);
            }
        });

        // Payment flow page, opened the same way, with payment_flow.html chosen by the literal
        // comparison.
        view.findViewById(R.id.tvPaymentFlow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), SimpleWebViewActivity.class);
                intent.putExtra("activityTitle", "Payment Flow");
                intent.putExtra("loadUrl", ("edulive".equals("munimji") ? "https://edu.schoolapp.example/munimji_payment_flow.html" : "https://edu.schoolapp.example/payment_flow.html"));
                startActivity(intent);
            }
        });

        ((TextView) view.findViewById(R.id.textView3)).setMovementMethod(LinkMovementMethod.getInstance());
        (view.findViewById(R.id.textView3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field when clicked, so it reflects whatever the switch below assigned.
                Intent
                        browserIntent =
                        new Intent(Intent.ACTION_VIEW, Uri.parse(AboutFragment.this.websiteUrl));

                if (browserIntent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(browserIntent);
                } else {
                    Toast.makeText(activity, R.string.toast_no_internet_browser,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Default site. The switch below may replace it, and a click cannot arrive while
        // onCreateView is still running, so the listener always sees the final value.
        this.websiteUrl = "https://www.schoolapp.example";

        // Flavor-specific website and payment links
        switch ("edulive") {
            // The switch value is the literal "edulive", so the edulive case runs, keeping the
            // default site and leaving every link visible; the other cases change the site or hide
            // the payment links and textView3.
            case "skips":
                this.websiteUrl = "https://www.facebook.com/exampleschool/";
                view.findViewById(R.id.tvPayTmTermsAndConditionsLink).setVisibility(View.GONE);
                view.findViewById(R.id.tvPaymentPolicy).setVisibility(View.GONE);
                view.findViewById(R.id.tvPaymentFlow).setVisibility(View.GONE);
                (view.findViewById(R.id.textView3)).setVisibility(View.GONE);
                break;
            case "edustaging":
            case "edulive":
                break;
            // Keeps textView3 visible but changes both its label and the URL, so the displayed
            // text matches the page the click opens.
            case "imageenglishschool":
                this.websiteUrl = "http://www.otherschool.example";
                ((TextView) view.findViewById(R.id.textView3)).setText("www.otherschool.example");
                view.findViewById(R.id.tvPayTmTermsAndConditionsLink).setVisibility(View.GONE);
                view.findViewById(R.id.tvPaymentPolicy).setVisibility(View.GONE);
                view.findViewById(R.id.tvPaymentFlow).setVisibility(View.GONE);
                break;
            case "munimji":
                (view.findViewById(R.id.textView3)).setVisibility(View.GONE);
                break;
            // Any unlisted value hides the website link and all three payment links.
            default :
                (view.findViewById(R.id.textView3)).setVisibility(View.GONE);
                view.findViewById(R.id.tvPayTmTermsAndConditionsLink).setVisibility(View.GONE);
                view.findViewById(R.id.tvPaymentPolicy).setVisibility(View.GONE);
                view.findViewById(R.id.tvPaymentFlow).setVisibility(View.GONE);
        }

        // Must run after inflation because it looks up and tags the icon views in this layout.
        setupSocialLinks(view);

        // With an empty resource string the WebView keeps its layout visibility and loads nothing;
        // only a non-empty string makes it visible and loads the HTML.
        if (!TextUtils.isEmpty(getString(R.string.about_description))) {
            view.findViewById(R.id.webViewAboutDescription).setVisibility(View.VISIBLE);
            ((WebView) view.findViewById(R.id.webViewAboutDescription))
                    .loadData(getString(R.string.about_description), "text/html; charset=utf-8", "utf-8");
            ((WebView) view.findViewById(R.id.webViewAboutDescription))
                    .setOnLongClickListener(new View.OnLongClickListener() {
                // Returning true consumes the long press so the WebView does not start text
                // selection; setLongClickable(false) below disables long clicks on the view as
                // well.
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            ((WebView) view.findViewById(R.id.webViewAboutDescription)).setLongClickable(false);
            ((WebView) view.findViewById(R.id.webViewAboutDescription)).setBackgroundColor(Color.TRANSPARENT);
        }

        // The returned view carries every listener, tag and visibility change made above.
        return view;
    }

    /**
     * Attaches the shared listener to all eight icons, then shows and tags only the icons a case
     * defines; the listener reads its URL from the tag, so an icon opens a page only after its tag
     * is set here.
     */
    private void setupSocialLinks(View view) {
        view.findViewById(R.id.ivFacebook).setOnClickListener(socialClickListener);
        view.findViewById(R.id.ivGoogleplus).setOnClickListener(socialClickListener);
        view.findViewById(R.id.ivInstagram).setOnClickListener(socialClickListener);
        view.findViewById(R.id.ivLinkedin).setOnClickListener(socialClickListener);
        view.findViewById(R.id.ivPinterest).setOnClickListener(socialClickListener);
        view.findViewById(R.id.ivTumblr).setOnClickListener(socialClickListener);
        view.findViewById(R.id.ivTwitter).setOnClickListener(socialClickListener);
        view.findViewById(R.id.ivYouTube).setOnClickListener(socialClickListener);

        // The literal "edulive" matches none of these cases, so no tag or visibility change
        // happens and the icons keep their layout state.
        switch ("edulive") {
            case "edustaging":
                view.findViewById(R.id.containerSocialMediaLinkFacebook).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivFacebook).setTag("https://www.facebook.com");
                view.findViewById(R.id.ivFacebook).setVisibility(View.VISIBLE);

                view.findViewById(R.id.containerSocialMediaLinkGoogleplus).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivGoogleplus).setTag("Googleplus LINK");
                view.findViewById(R.id.ivGoogleplus).setVisibility(View.VISIBLE);

                view.findViewById(R.id.containerSocialMediaLinkInstagram).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivInstagram).setTag("Instagram LINK");
                view.findViewById(R.id.ivInstagram).setVisibility(View.VISIBLE);

                view.findViewById(R.id.containerSocialMediaLinkLinkedin).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivLinkedin).setTag("Linkedin LINK");
                view.findViewById(R.id.ivLinkedin).setVisibility(View.VISIBLE);

                view.findViewById(R.id.containerSocialMediaLinkPinterest).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivPinterest).setTag("Pinterest LINK");
                view.findViewById(R.id.ivPinterest).setVisibility(View.VISIBLE);

                view.findViewById(R.id.containerSocialMediaLinkTumblr).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivTumblr).setTag("Tumblr LINK");
                view.findViewById(R.id.ivTumblr).setVisibility(View.VISIBLE);

                view.findViewById(R.id.containerSocialMediaLinkTwitter).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivTwitter).setTag("Twitter LINK");
                view.findViewById(R.id.ivTwitter).setVisibility(View.VISIBLE);

                view.findViewById(R.id.containerSocialMediaYouTube).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivYouTube).setTag("Twitter LINK");
                view.findViewById(R.id.ivYouTube).setVisibility(View.VISIBLE);
                break;
            // Shows and tags four icons, Facebook, LinkedIn, Twitter and YouTube, and leaves the
            // other four as laid out.
            case "skips":
                view.findViewById(R.id.containerSocialMediaLinkFacebook).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivFacebook).setTag("https://www.facebook.com/exampleschool/");
                view.findViewById(R.id.ivFacebook).setVisibility(View.VISIBLE);


                view.findViewById(R.id.containerSocialMediaLinkLinkedin).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivLinkedin).setTag("https://www.linkedin.com/in/exampleschool/");
                view.findViewById(R.id.ivLinkedin).setVisibility(View.VISIBLE);


                view.findViewById(R.id.containerSocialMediaLinkTwitter).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivTwitter).setTag("https://twitter.com/example_school");
                view.findViewById(R.id.ivTwitter).setVisibility(View.VISIBLE);


                view.findViewById(R.id.containerSocialMediaYouTube).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivYouTube).setTag("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID/videos?view_as=subscriber");
                view.findViewById(R.id.ivYouTube).setVisibility(View.VISIBLE);

                break;
            // Makes the Facebook container visible and tags the icon; the icon's own visibility is
            // left as laid out.
            case "imageenglishschool":
                view.findViewById(R.id.containerSocialMediaLinkFacebook).setVisibility(View.VISIBLE);
                view.findViewById(R.id.ivFacebook).setTag("https://www.facebook.com/otherschool/");
                break;
        }

    }

    @Override
    public void onDestroy() {
        // Only delegates; nothing held by this fragment is released here.
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delegates, so menu handling stays entirely with the base class.
        return super.onOptionsItemSelected(item);
    }
}
