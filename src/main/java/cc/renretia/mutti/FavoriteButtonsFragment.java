/*
 * Shows one button per stored FavoriteTime, ordered by seconds, and hands a tapped favorite to the
 * host activity when that activity implements FavoriteSelectedListener. The Realm instance and its
 * live results are opened in onCreate and closed in onDetach. A change listener on the results
 * clears the button container and rebuilds it, but only after onCreateView has set the container.
 * Each button carries its FavoriteTime as its view tag, which onClick reads back.
 */
package cc.renretia.mutti;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import cc.renretia.mutti.favorites.FavoriteTime;

import io.realm.Realm;
import io.realm.RealmResults;

public class FavoriteButtonsFragment extends Fragment implements View.OnClickListener {


    public interface  FavoriteSelectedListener {
        void onSelected(FavoriteTime time);
    }

    private RealmResults<FavoriteTime> favorites;
    private Realm realm;
    private ViewGroup container;
    private FavoriteSelectedListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();
        // The results are live, so favorites added or deleted elsewhere fire the change listener
        // below.
        favorites = realm.where(FavoriteTime.class).findAll().sort("seconds");
        favorites.addChangeListener((collection, changeSet) -> {
            // container is still null before the view exists, so changes then are skipped;
            // onCreateView builds the full list anyway.
            if (container != null) {
                container.removeAllViews();
                addAllFavorites(getContext());
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener null, and clicks are then
        // ignored.
        if (context instanceof FavoriteSelectedListener) {
            listener = (FavoriteSelectedListener) context;
        } else {
            Log.d(getClass().getName(), "Attached activity is not a listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // The change listener is removed before the Realm it belongs to is closed.
        favorites.removeAllChangeListeners();
        realm.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favorite_buttons, null);
        this.container = rootView.findViewById(R.id.container);
        // Cleared so the container holds only the generated favorite buttons.
        this.container.removeAllViews();
        addAllFavorites(inflater.getContext());
        return rootView;
    }

    private void addAllFavorites(Context context) {
        // Wrapping the context in FavoriteButtonsStyle makes every new Button take that style's
        // attributes.
        ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.FavoriteButtonsStyle);
        for (FavoriteTime favorite : favorites) {
            Button button = new Button(ctw);
            button.setText(favorite.toString());
            button.setTag(favorite);
            button.setOnClickListener(this);
            button.setBackgroundResource(R.drawable.favorite_button_style);
            this.container.addView(button);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            FavoriteTime favorite = (FavoriteTime) (v.getTag());
            if (listener != null) {
                listener.onSelected(favorite);
            }
        } catch (NullPointerException | ClassCastException ex) {
            Log.e(getClass().getName(), "Clicked view is not a FavoriteTime button", ex);
        }
    }
}
