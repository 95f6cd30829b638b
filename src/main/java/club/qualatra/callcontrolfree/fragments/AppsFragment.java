package club.qualatra.callcontrolfree.fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import club.qualatra.callcontrolfree.AnalyticsApplication;
import club.qualatra.callcontrolfree.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Shows two fixed cards that promote other apps. Each card has a title, a five-star rating, an
 * icon, a description and an install button. onCreateView binds the card views first and then
 * fills them from resources. Each button opens the app's store listing through a market: URI, and
 * shows a toast when no app can handle it. The analytics tracker comes from the application in
 * onCreate and is used in onResume.
 */
public class AppsFragment extends Fragment {
    /**
     * Set in onCreate, and this works only if the host application is an AnalyticsApplication,
     * because otherwise the cast fails.
     */
    private Tracker mTracker;
    private TextView detoxNameView;
    private ImageView detoxIconView;
    private RatingBar detoxRatingBar;
    private TextView detoxDescriptionView;
    private TextView detoxInstallButton;
    private TextView cookingNameView;
    private ImageView cookingIconView;
    private RatingBar cookingRatingBar;
    private TextView cookingDescriptionView;
    private TextView cookingInstallButton;

    public static AppsFragment newInstance() {
        return new AppsFragment();
    }

    public AppsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LinearLayout root = (LinearLayout) inflater.inflate(
                R.layout.all_apps,container, false);

       // Must run before populateCards, which writes into the fields that bindViews assigns.
       bindViews(root);
        populateCards();

        return root;
    }

    private void populateCards() {
        detoxNameView.setText(R.string.detox_title);
        // The rating is a fixed value, not one read from any store.
        detoxRatingBar.setRating(5f);
        detoxIconView.setImageResource(R.drawable.detox);
        detoxDescriptionView.setText(R.string.detox_desc);
        detoxInstallButton.setText(R.string.install);

        cookingNameView.setText(R.string.cooking_title);
        cookingRatingBar.setRating(5f);
        cookingIconView.setImageResource(R.drawable.cooking);
        cookingDescriptionView.setText(R.string.cook_desc);
        cookingInstallButton.setText(R.string.install);
    }

    private void bindViews(LinearLayout root) {
        detoxNameView = (TextView)root.findViewById(R.id.small_card_name_detox);
        detoxIconView = (ImageView)root.findViewById(R.id.small_card_icon_detox);
        detoxRatingBar = (RatingBar)root.findViewById(R.id.small_card_rating_detox);
        detoxDescriptionView = (TextView)root.findViewById(R.id.small_card__des_detox);
        detoxInstallButton = (TextView)root.findViewById(R.id.small_card_btn_detox);
        // Both install buttons follow the same pattern and differ only in the package id inside
        // the URI.
        detoxInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.detoxbox&referrer=utm_source%3DCallTimer")));
                } catch (ActivityNotFoundException anfe) {
                    // Thrown when no installed activity handles the market: scheme, so a toast is
                    // shown instead of crashing.
                    Toast.makeText(getActivity(), "Google Market App not found", Toast.LENGTH_LONG).show();
                }
            }
        });
        cookingNameView = (TextView)root.findViewById(R.id.small_card_name_cooking);
        cookingIconView = (ImageView)root.findViewById(R.id.small_card_icon_cooking);
        cookingRatingBar = (RatingBar)root.findViewById(R.id.small_card_rating_cooking);
        cookingDescriptionView = (TextView)root.findViewById(R.id.small_card__des_cooking);
        cookingInstallButton = (TextView)root.findViewById(R.id.small_card_btn_cooking);
        cookingInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.cookingrecipes&referrer=utm_source%3DCallTimer")));
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(getActivity(), "Google Market App not found", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mTracker.a("All apps");
        mTracker.a(new HitBuilders.d().a());
    }
}
