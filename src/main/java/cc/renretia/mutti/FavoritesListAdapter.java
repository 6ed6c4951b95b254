/*
 * Adapts the live Realm favorites to the drawer list, showing each FavoriteTime's text in its own
 * inflated row.
 */
package cc.renretia.mutti;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cc.renretia.mutti.favorites.FavoriteTime;

import io.realm.RealmResults;

class FavoritesListAdapter extends ArrayAdapter<FavoriteTime> {

    private final Context context;
    private final RealmResults<FavoriteTime> list;

    public FavoritesListAdapter(Context context,
                                RealmResults<FavoriteTime> list) {
        // -1 is passed as the resource id because getView inflates its own row layout instead of
        // using ArrayAdapter's default.
        super(context, -1, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.favorite_list_view_item, parent, false);
        TextView textView = rowView.findViewById(R.id.lblFavorite);
        // Reads from the held results, so each row shows the Realm data as it is when the row is
        // drawn.
        FavoriteTime fav = list.get(position);
        textView.setText(fav.toString());

        return rowView;
    }
}
