/*
 * Builds one launcher page from a background color string and a list of tiles handed over through
 * the fragment arguments. newInstance packs both into a Bundle, onCreate unpacks them, and
 * onCreateView turns each list entry into its own horizontal row holding either a blank spacer or
 * a RelativeLayoutButton with title, colors and a Base64 image. A tile with an intention or
 * application gets a click handler that builds an Intent from those settings and starts it,
 * showing a toast when no activity handles it. Applications given by label are resolved to a
 * package by scanning installed apps and comparing accent-stripped labels.
 */
package com.miverel.esafeme.launcher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.miverel.esafeme.launcher.model.Application;
import com.miverel.esafeme.launcher.model.Intention;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

public class PageFragment extends Fragment {

    private String background = null;
    private ArrayList<Parameters.Tile> mTiles = null;

    /**
     * Tiles travel as a parcelable list, so each Tile is written with writeToParcel and rebuilt
     * through its CREATOR. The keys "Background" and "Tiles" must match the ones read back in
     * onCreate. A null background or list is stored as it is and skipped later when the view is
     * built.
     */
    public static PageFragment newInstance(String background, ArrayList<Parameters.Tile> tiles) {
        PageFragment p = new PageFragment();
        Bundle arguments = new Bundle();
        arguments.putString("Background", background);
        arguments.putParcelableArrayList("Tiles", tiles);
        p.setArguments(arguments);
        return p;
    }

    public void onAttach(HomeActivity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance; the key names here must stay in step with
        // that method.
        background = getArguments().getString("Background");
        mTiles = getArguments().getParcelableArrayList("Tiles");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The same layout is inflated here as the page container and again below once per tile as
        // a row, so each tile takes a full-width row of its own.
        LinearLayout viewGroup = (LinearLayout) inflater.inflate(R.layout.fragment, container, false);

        // Define background
        if (background != null) viewGroup.setBackgroundColor(Color.parseColor(background));

        if (mTiles != null) {
            for (int i=0; i<mTiles.size(); i++) {
                final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.fragment, container, false);
                // Every row gets weight 1, so rows share the container's spare space along its
                // orientation in equal parts.
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                row.setOrientation(LinearLayout.HORIZONTAL);
                // Tiles are only built while the fragment has an activity; otherwise the row is
                // still added below but stays empty.
                if (getActivity() != null) {
                    try {
                        Parameters.Tile tile = mTiles.get(i);
                        // If we have a empty tile
                        if (tile == null) {
                        	// We add an empty view in to the row layout but we use weight to keep empty space
		                    View empty_tile = LayoutInflater.from(getActivity()).inflate(R.layout.empty_tile, null, false);
		                	row.addView(empty_tile, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                        } else {
                            // Define tile
                            RelativeLayoutButton tileButton = new RelativeLayoutButton(getActivity(), R.layout.tile);
                        
                            // Define tile text (TextView R.id.textView). No text - No text displayed
                            if (tile.getTitle() != null) {
                                tileButton.setText(R.id.textView, tile.getTitle());
                                // If present, we change the default text color
                                if (tile.getTextColor() != null) tileButton.setTextColor(R.id.textView, Color.parseColor(tile.getTextColor()));
                            }
                        
                            // Define tile background - the color is the same for the whole layout
                            if (tile.getBackground() != null) tileButton.setBackgroundColor(Color.parseColor(tile.getBackground()));
                        
                            // Define tile image (ImageView R.id.imageView), decoded from Base64
                            if (tile.getImage() != null) {
                            	try {
	                                // Base64.decode throws IllegalArgumentException on malformed
	                                // input, which sends the tile to the fallback image. Input
	                                // that is valid Base64 but not an image still goes on to
	                                // getDrawableFromBytes.
	                                byte[] imageByteArray = Base64.decode(tile.getImage(), Base64.DEFAULT);
	                                tileButton.setImageDrawable(R.id.imageView, getDrawableFromBytes(imageByteArray));
                            	} catch(IllegalArgumentException e) {
                                	// Affect default "bad image format" to imageview
                                	tileButton.setImageResource(R.id.imageView, R.drawable.bad_image_format);	                            		
                            	}
                            }
                
                		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                		    // setMargins takes raw pixels, so this is 5 px on each side whatever
                		    // the screen density.
                		    params.setMargins(5, 5, 5, 5);
                            row.addView(tileButton, params);
                            
	                        // Kept final so the anonymous click listener can read them after
	                        // onCreateView has returned.
	                        final Application application = tile.getApplication();
	                        final Intention intention = tile.getIntention();
                            // If we have an intention or an application
                            if (application != null || intention != null) {
        	                    tileButton.setOnClickListener(new View.OnClickListener() {
            	                    @Override
                	                public void onClick(View v) {
                    	                // Start activity
                        	            if (intention != null) {
                            	            String action = intention.getAction();
                            	            String data = intention.getData();
                            	            // With no action, nothing is started for the
                            	            // intention.
                            	            if (action != null) {
                                	            Intent intent = new Intent(action);
                                	            // Only the CALL action uses data, turned into a tel:
                                	            // URI; for example data "112" becomes "tel:112". For
                                	            // any other action the data is dropped.
                                	            if (data != null) {
                                	            	// For 'CALL' action, we add data to intent
                                	            	if (action.equals("android.intent.action.CALL")) intent.setData(Uri.parse("tel:"+data));
                                	            }
                                	            // Start an activity to do the configured action (not associated with any app)
                                    		    try {
	                                    		    startActivity(intent);
    	                                		} catch(ActivityNotFoundException e) {
        	                            		    Toast.makeText(getActivity(), getResources().getString(com.miverel.esafeme.launcher.R.string.error_launching_application), Toast.LENGTH_SHORT).show();
            	                        		} 
                            	            }
                        	            }
                            	        if (application != null) {
                            	            String label = application.getLabel();
                            	            String pkg = application.getPackage();
                            	            String activity = application.getActivity();
                            	            String data = application.getData();
                            	            // A label overrides any configured package. The
                            	            // package becomes the first installed app whose label
                            	            // matches, or null if none does, and a null package
                            	            // ends in the error toast below.
                            	            if (label != null) {
                            	                pkg = getPackageNameFromLabel(application.getLabel());
                            	            }
                            	            try {
                                	            // With both a package and an activity name, that
                                	            // exact component is started. The data string goes
                                	            // along as an extra under the key "data".
                                	            if (activity != null && pkg != null) {
                                    	            Intent intent = new Intent(Intent.ACTION_MAIN);
                                        	        intent.setComponent(new ComponentName(pkg, activity));
                                            	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            	    if (data != null) intent.putExtra("data", data);
                                    	            startActivity(intent);
                                	            } else {
                                    	            // Without an activity name, the package's launcher
                                    	            // entry is used. This is null when there is no
                                    	            // package or it has none, and a toast is shown instead.
                                    	            Intent intent = (pkg != null) ? getActivity().getPackageManager().getLaunchIntentForPackage(pkg) : null;
                                        	        if (intent != null) {
                                            	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            	        if (data != null) intent.putExtra("data", data);
                                                	    startActivity(intent);
                                        	        } else {
                                            	        Toast.makeText(getActivity(), getResources().getString(com.miverel.esafeme.launcher.R.string.error_launching_application), Toast.LENGTH_SHORT).show();
                                        	        }
                                	            }
                            	            } catch(ActivityNotFoundException e) {
                                	            Toast.makeText(getActivity(), getResources().getString(com.miverel.esafeme.launcher.R.string.error_launching_application), Toast.LENGTH_SHORT).show();
                            	            }
                        	            }
                	                }
            	                });
        		            }
                        }
                    }
                    // In case of empty tiles, ArrayList is wrong and we handle IndexOutOfBounds
                    catch (IndexOutOfBoundsException e) {
                        // Do nothing
                    }
                    // The row is added even when its tile was skipped or its build threw, so the
                    // page keeps one row per list entry.
                    viewGroup.addView(row);
                }
            }
            return viewGroup;
        }
        return viewGroup;
    }

	public Drawable getDrawableFromBytes(byte[] bytes) {
        // A null array gives a null drawable, which clears the image view.
        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode.
        return (bytes != null) ? new BitmapDrawable(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)) : null;
	}

	// Replace non-breaking spaces and strip accents and other non-ASCII characters
	private String removeAccent(String source) { 
		return Normalizer.normalize(source.replaceAll("\u00A0"," "),Normalizer.Form.NFD).replaceAll("[\u0080-\uffff]", ""); 
	}
	
	// When the label is defined, we have to find packageName
	private String getPackageNameFromLabel(String label) {
		// Walks every installed package in the order PackageManager lists them and returns the
		// first whose cleaned display label equals the given label exactly, case included. The
		// configured label itself is not cleaned, so it must already be in plain ASCII form to
		// match. Returns null when nothing matches. This runs on every tap and loads each app's
		// label each time.
		PackageManager pm = getActivity().getPackageManager();
	    List<PackageInfo> packs = pm.getInstalledPackages(0);
	    for (int i=0;i<packs.size();i++) {
	    	PackageInfo p = packs.get(i);
	    	if (removeAccent(p.applicationInfo.loadLabel(pm).toString()).equals(label)) {
	    		return p.packageName;
	    	}
	    }
	    return null;
	}
}
