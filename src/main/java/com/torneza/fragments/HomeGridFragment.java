/*
 * Drives the home screen's grid of six tiles. Each tile is an IntentCard pairing a frame and image
 * with the Intent it starts on tap. onCreateView builds default cards, and then refreshTiles
 * overlays whichever tile rows the content provider marks active: slot, visibility, label, target
 * URI and an image that is either a bundled drawable or a stored bitmap. From onResume until
 * onDestroy a receiver listens for the tiles-updated broadcast and reruns refreshTiles. Taps are
 * dispatched by view id to the matching card's current intent.
 */
package com.torneza.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneza.R;
import com.torneza.activities.FeelingLuckyActivity;
import com.torneza.activities.FriendsAppsActivity;
import com.torneza.activities.TopAppsActivity;
import com.torneza.activities.TopGamesActivity;
import com.torneza.activities.TopLocalActivity;
import com.torneza.model.IntentCard;
import com.torneza.model.TileStore;
import com.torneza.model.db.GenericsContract;
import com.torneza.utils.CursorBitmaps;

public final class HomeGridFragment extends Fragment implements View.OnClickListener {

    /**
     * Indexed by tile slot 0 to 5. A row's order column selects the slot directly, so a value
     * outside that range throws and only that row is skipped.
     */
    private IntentCard[] tiles = new IntentCard[6];
    private BroadcastReceiver tilesReceiver = new TilesUpdatedReceiver(this);

    /**
     * Package-private so TilesUpdatedReceiver can call it. It needs all six cards from
     * onCreateView because it dereferences every slot.
     */
    final void refreshTiles() {
        final Context context = getActivity();
        if (context != null) {
            // Reads only TileInfo rows with int3 equal to 1. By index, the columns are slot,
            // visibility, label, intent URI and image name.
            Cursor cursor = context.getContentResolver().query(GenericsContract.notifyUri, new String[]{"int1", "int2", "text1", "text2", "text3"}, "kind=? AND int3=1", new String[]{"TileInfo"}, null);
            // With no active rows each tile gets its bundled default image, while visibility,
            // labels and intents keep their current values.
            if (cursor.getCount() == 0) {
                tiles[0].image.setImageResource(R.drawable.tile0);
                tiles[1].image.setImageResource(R.drawable.tile1);
                tiles[2].image.setImageResource(R.drawable.tile2);
                tiles[3].image.setImageResource(R.drawable.tile3);
                tiles[4].image.setImageResource(R.drawable.tile4);
                tiles[5].image.setImageResource(R.drawable.tile5);
            } else {
                while (cursor.moveToNext()) {
                    // Each row has its own try block, so a bad row is logged and the remaining
                    // rows still apply.
                    try {
                        final int order = cursor.getInt(0);
                        final String resName = cursor.getString(4);
                        // A negative result sends the image lookup to stored web images under the
                        // same name; otherwise the value is used as a drawable id.
                        final int resource = TileStore.tileResId(resName);
                        // The int2 value goes straight to setVisibility, so it has to be a View
                        // visibility constant.
                        tiles[order].frame.setVisibility(cursor.getInt(1));
                        // parseUri with flags 0 reads the stored intent URI. A malformed string
                        // throws here, after the visibility above has already been applied.
                        tiles[order].intent = Intent.parseUri(cursor.getString(3), 0);
                        if (resource < 0) {
                            final ImageView image = tiles[order].image;
                            // The kind is written into the selection text, while the image name is
                            // passed as a bound argument.
                            final Cursor imageCursor = context.getContentResolver().query(GenericsContract.silentUri, new String[]{"blob1"},
                                    String.format("%s='%s' AND %s=?", "kind",
                                            "WebImageStore", "text1"), new String[]{resName}, null);
                            Bitmap bitmap = null;
                            // With no matching image, null is passed on and the tile does not fall
                            // back to its bundled drawable.
                            if (imageCursor.moveToFirst()) {
                                bitmap = CursorBitmaps.fromCursor(imageCursor);
                                imageCursor.close();
                            } else
                                imageCursor.close();

                            image.setImageBitmap(bitmap);
                        } else {
                            tiles[order].image.setImageResource(resource);
                        }
                        ((TextView) (tiles[order].frame.findViewById(R.id.text))).setText(cursor.getString(2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
    }

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_homegrid, container, false);

        // The third argument is the initial visibility. Tile 1 starts
        // hidden, and tiles 0 and 1 open the same activity until overridden.
        tiles[0] = new IntentCard((FrameLayout)view.findViewById(R.id.buttonTile0), new Intent(getActivity(), TopAppsActivity.class), View.VISIBLE);
        tiles[1] = new IntentCard((FrameLayout)view.findViewById(R.id.buttonTile1), new Intent(getActivity(), TopAppsActivity.class), View.GONE);
        tiles[2] = new IntentCard((FrameLayout)view.findViewById(R.id.buttonTile2), new Intent(getActivity(), TopGamesActivity.class), View.VISIBLE);
        tiles[3] = new IntentCard((FrameLayout)view.findViewById(R.id.buttonTile3), new Intent(getActivity(), FriendsAppsActivity.class), View.VISIBLE);
        tiles[4] = new IntentCard((FrameLayout)view.findViewById(R.id.buttonTile4), new Intent(getActivity(), FeelingLuckyActivity.class), View.VISIBLE);
        tiles[5] = new IntentCard((FrameLayout)view.findViewById(R.id.buttonTile5), new Intent(getActivity(), TopLocalActivity.class), View.VISIBLE);
        // Runs only after all six cards exist, since any row can name any slot.
        refreshTiles();
        // onClick reads each card's intent at tap time, so later refreshes change the target
        // without rebinding listeners.
        tiles[0].frame.setOnClickListener(this);
        tiles[1].frame.setOnClickListener(this);
        tiles[2].frame.setOnClickListener(this);
        tiles[3].frame.setOnClickListener(this);
        tiles[4].frame.setOnClickListener(this);
        tiles[5].frame.setOnClickListener(this);

        return view;
	}

	@Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public final void onDestroy() {
        // Unregister failures, such as when onResume never ran, are silently dropped.
        try {
            getActivity().unregisterReceiver(tilesReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
	}

    @Override
    public final void onResume() {
        super.onResume();
        // Registers on every resume and unregisters only in onDestroy, so tile updates still apply
        // while the fragment is paused.
        getActivity().registerReceiver(tilesReceiver, new IntentFilter("com.torneza.homesync.BROADCAST_TILES_UPDATED"));
    }

	@Override
    public final void onClick(final View view) {
    	// Each frame id maps to the card in the same slot. Its intent is either the default from
    	// onCreateView or one parsed from a provider row.
    	switch (view.getId()) {
        case R.id.buttonTile0:
            startActivity(tiles[0].intent);
            break;
        case R.id.buttonTile1:
            startActivity(tiles[1].intent);
            break;
        case R.id.buttonTile2:
        	startActivity(tiles[2].intent);
        	break;
        case R.id.buttonTile3:
        	startActivity(tiles[3].intent);
        	break;
        case R.id.buttonTile4:
        	startActivity(tiles[4].intent);
            break;
        case R.id.buttonTile5:
        	startActivity(tiles[5].intent);
            break;
    	}
    }
}
