/*
 * Builds one launcher page from a background color and a list of tiles that are passed in through
 * the fragment arguments. newInstance packs both into a Bundle, onCreate copies them back into
 * fields, and onCreateView inflates the page with one horizontal row per tile. A row holds either
 * a blank placeholder for a null entry or a RelativeLayoutButton showing the tile's title, colors
 * and Base64 image. A tile with an intention or an application gets a listener bound to a click,
 * double click or long click. That listener starts the intention first and then the application,
 * and offers to hang up through endCall when a number is dialed during an active call.
 */
package com.miverel.esafeme.launcher.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.internal.telephony.ITelephony;
import com.miverel.esafeme.launcher.R;
import com.miverel.esafeme.launcher.model.Application;
import com.miverel.esafeme.launcher.model.Intention;
import com.miverel.esafeme.launcher.model.RelativeLayoutButton;
import com.miverel.esafeme.launcher.model.Tile;
import com.miverel.esafeme.launcher.util.PackageUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Cette classe correspond au fragment d'une page.
 * Une page contient les tuiles d'une page.
 */
public class PageFragment extends Fragment
{
    /**
     * Log tag, used only by endCall when a hang-up succeeds.
     */
    private static final String TAG = "PageFragment";

    /**
     * Color string handed to Color.parseColor, such as "#FF0000" or "#80FF0000"; null keeps the
     * background defined by the layout.
     */
    private String background = null;     // Couleur d'arrire-plan d'une page
    /**
     * Null entries stand for blank slots; the field stays null until onCreate reads the arguments.
     */
    private ArrayList<Tile> tiles = null; // Liste des tuiles d'une page

    /**
     * Cration d'une nouvelle instance de "page".
     * @param background Couleur d'arrire-plan de la page
     * @param tiles      Liste des tuiles de la page
     * @return Une nouvelle instance de "page"
     */
    public static PageFragment newInstance(String background, ArrayList<Tile> tiles)
    {
        // Values travel through the arguments Bundle rather than fields, so the system can rebuild
        // the fragment with them after it is recreated.
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putString("Background", background);
        // Tile has to be Parcelable for this call; the key "Tiles" must match the one read in
        // onCreate.
        args.putParcelableArrayList("Tiles", tiles);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Cration du fragment d'une page. Chaque valeur de la page est stocke dans "arguments".
     * @param savedInstanceState Etat du dispositif
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no arguments, both fields stay null and onCreateView returns a bare page with no
        // tiles.
        if (getArguments() != null)
        {
            // Keys "Background" and "Tiles" must match those written in newInstance.
            background = getArguments().getString("Background");
            tiles = getArguments().getParcelableArrayList("Tiles");
        }
    }

    /**
     * Cration de la page et de ses tuiles. Chaque tuile est positionne avec ses paramtres spcifiques (image, label, ...).
     * @param inflater           Inflater
     * @param container          ViewGroup
     * @param savedInstanceState Etat du dispositif
     * @return Page comprenant les tuiles
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_page, container, false);

        // Dfinition de la couleur de fond d'cran d'une page
        if (background != null)
        {
            // parseColor accepts "#RRGGBB", "#AARRGGBB" and a few color names.
            linearLayout.setBackgroundColor(Color.parseColor(background));
        }

        if (tiles != null)
        {
            // Cration d'une tuile en fonction de l'application et de l'intention associ
            for (int i = 0; i < tiles.size(); i++)
            {
                // Each tile gets its own row, built by inflating the page layout again as a
                // container. A weight of 1.0 lets every row take an equal share of the page's
                // leftover height, so four tiles each get a quarter of it.
                LinearLayout currentLinearLayout = (LinearLayout) inflater.inflate(R.layout.fragment_page, container, false);
                currentLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                currentLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

                // While the fragment has no activity, this tile's row is skipped entirely, not
                // even left blank.
                if (getActivity() != null)
                {
                    try
                    {
                        Tile tile = tiles.get(i);
                        // A null entry still takes a row, so the tiles after it keep their
                        // vertical position.
                        if (tile == null)
                        {
                            // Cration d'une tuile vide
                            View emptyTile = LayoutInflater.from(getActivity()).inflate(R.layout.empty_tile, null, false);
                            currentLinearLayout.addView(emptyTile, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                        }
                        else
                        {
                            RelativeLayoutButton relativeLayoutButton = new RelativeLayoutButton(getActivity(), R.layout.tile);

                            // Configuration du titre et de la couleur de fond de la tuile
                            if (tile.getTitle() != null)
                            {
                                // The text color is applied only when a title is set; a color
                                // without a title is ignored.
                                relativeLayoutButton.setText(R.id.textView, tile.getTitle());
                                if (tile.getTextColor() != null)
                                {
                                    relativeLayoutButton.setTextColor(R.id.textView, Color.parseColor(tile.getTextColor()));
                                }
                            }
                            if (tile.getBackground() != null)
                            {
                                // This color fills the whole button, behind its text and image.
                                relativeLayoutButton.setBackgroundColor(Color.parseColor(tile.getBackground()));
                            }

                            // Configuration de l'image de la tuile
                            if (tile.getImage() != null)
                            {
                                // Base64.decode throws IllegalArgumentException on malformed
                                // input; the catch leaves the tile without an image but still
                                // builds the rest of it.
                                try
                                {
                                    relativeLayoutButton.setImageDrawable(R.id.imageView, getDrawableFromBytes(Base64.decode(tile.getImage(), Base64.DEFAULT)));
                                }
                                catch (IllegalArgumentException ignored)
                                {

                                }
                            }

                            // Ajout de la tuile  la page
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            // setMargins takes pixels, so each side gets 5 pixels whatever the
                            // screen density.
                            layoutParams.setMargins(5, 5, 5, 5);
                            currentLinearLayout.addView(relativeLayoutButton, layoutParams);

                            // Declared final so the anonymous listener below can capture them.
                            final Application application = tile.getApplication();
                            final Intention intention = tile.getIntention();

                            // A tile with neither an application nor an intention gets no
                            // listener, so touching it does nothing.
                            if (application != null || intention != null)
                            {
                                // Cration du listener associ  la tuile (click/long click/double click)
                                RelativeLayoutButton.OnClickListener onClickListener = new RelativeLayoutButton.OnClickListener()
                                {
                                    @Override
                                    public void doAction()
                                    {
                                        // Action associe  une intention
                                        if (intention != null)
                                        {
                                            // Action associe  l'intention (ouverture d'une application par exemple)
                                            String action = intention.getAction();

                                            // Donne associe  l'action
                                            String data = intention.getData();

                                            // A null or empty action skips the intention part
                                            // only; the application part further down still runs.
                                            if (!TextUtils.isEmpty(action))
                                            {
                                                // Dfinition de l'action de l'intention
                                                Intent intent = new Intent(action);

                                                // Appel d'un numro de tlphone
                                                if (action.equals(Intent.ACTION_CALL) && !data.isEmpty())
                                                {
                                                    // A data value such as "5551234" becomes the URI
                                                    // "tel:5551234", which the dialer handles.
                                                    intent.setData(Uri.parse("tel:" + data));

                                                    // Appel en cours
                                                    TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                                                    // Any state other than idle, whether ringing or
                                                    // off-hook, counts as a call in progress.
                                                    if (telephonyManager != null && (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE))
                                                    {
                                                        // Demande raccrochage de l'appel en cours
                                                        new AlertDialog.Builder(getActivity(), R.style.AlertDialog).setMessage(getResources().getString(R.string.call_in_progress) + ". " + getResources().getString(R.string.do_you_want_to_hang_up) + " ?").setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i)
                                                            {
                                                                // Only the active call is ended; the number is not
                                                                // dialed afterwards.
                                                                endCall();
                                                            }
                                                        }).setNegativeButton(getResources().getString(R.string.no), null).create().show();
                                                        // Returning here skips both the new call and the
                                                        // application part of this tile, so the user has to
                                                        // tap again after hanging up.
                                                        return;
                                                    }
                                                }

                                                // Only a missing handling activity is caught here;
                                                // it is reported with a short toast.
                                                try
                                                {
                                                    // Excution de l'action
                                                    startActivity(intent);
                                                }
                                                catch (ActivityNotFoundException e)
                                                {
                                                    Toast.makeText(getActivity(), getResources().getString(R.string.error_launching_application), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }

                                        // Action associe  une l'application
                                        if (application != null)
                                        {
                                            // The package comes from the explicit name if there is
                                            // one; otherwise it is resolved from the label.
                                            String packageName = application.getPackage();
                                            String label = application.getLabel();
                                            String activity = application.getActivity();
                                            String data = application.getData();

                                            if (TextUtils.isEmpty(packageName))
                                            {
                                                if (!TextUtils.isEmpty(label) && getActivity() != null)
                                                {
                                                    // When this lookup yields a null or empty name, the
                                                    // error toast further down is shown instead of a
                                                    // launch.
                                                    packageName = PackageUtils.getPackageNameFromLabel(getActivity(),  label);
                                                }
                                            }

                                            if (!TextUtils.isEmpty(packageName))
                                            {
                                                if (!TextUtils.isEmpty(activity))
                                                {
                                                    // An explicit component targets one activity class
                                                    // inside the package, bypassing the package's
                                                    // default entry point.
                                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                                    intent.setComponent(new ComponentName(packageName, activity));
                                                    // NEW_TASK opens the target in its own task rather
                                                    // than on top of the launcher's.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                    if (!TextUtils.isEmpty(data))
                                                    {
                                                        // The target application reads this string under the
                                                        // extra key "data".
                                                        intent.putExtra("data", data);
                                                    }

                                                    try
                                                    {
                                                        // Excution de l'action
                                                        startActivity(intent);
                                                    }
                                                    catch (ActivityNotFoundException e)
                                                    {
                                                        Toast.makeText(getActivity(), getResources().getString(R.string.error_launching_application), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                                else
                                                {
                                                    // With no activity name, the package's default
                                                    // launch entry is used; the result is null when the
                                                    // package has no such entry or is not installed.
                                                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(packageName);
                                                    if (intent != null)
                                                    {
                                                        // setFlags replaces every flag the launch intent
                                                        // already had, leaving only NEW_TASK.
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        if (!TextUtils.isEmpty(data))
                                                        {
                                                            intent.putExtra("data", data);
                                                        }
                                                        try
                                                        {
                                                            // Excution de l'action
                                                            startActivity(intent);
                                                        }
                                                        catch (ActivityNotFoundException e)
                                                        {
                                                            Toast.makeText(getActivity(), getResources().getString(R.string.error_launching_application), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // Reached when the package exists but offers no
                                                        // launch intent.
                                                        Toast.makeText(getActivity(), getResources().getString(R.string.error_launching_application), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // Reached when neither a package name nor a
                                                // resolvable label was given.
                                                Toast.makeText(getActivity(), getResources().getString(R.string.error_launching_application), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                };

                                // Assignement du listener  la tuile (click/long click/double click)
                                if (tile.getClick() == 1)
                                {
                                    // Click code 1 binds a single tap, 2 a double tap and 3 a long
                                    // press; any other value leaves the tile without a listener.
                                    relativeLayoutButton.setOnClickListener(onClickListener);
                                }
                                else if (tile.getClick() == 2)
                                {
                                    relativeLayoutButton.setOnDoubleClickListener(onClickListener);
                                }
                                else if (tile.getClick() == 3)
                                {
                                    relativeLayoutButton.setOnLongClickListener(onClickListener);
                                }
                            }
                        }
                    }
                    catch (IndexOutOfBoundsException ignored)
                    {

                    }

                    // The row is added even when the caught exception cut its construction short,
                    // in which case it stays empty.
                    linearLayout.addView(currentLinearLayout);
                }
            }
        }

        // The page holds one row per tile that was processed while an activity was attached.
        return linearLayout;
    }

    /**
     * Conversion d'une image en Drawable.
     * @param byteImage Image en tableau de bytes
     * @return          Image Drawable
     */
    public Drawable getDrawableFromBytes(byte [] byteImage)
    {
        // A null array yields a null drawable, which leaves the image view without an image.
        if (byteImage != null)
        {
            // decodeByteArray returns null when the bytes are not a supported image format.
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
            // Passing the resources lets the drawable scale the bitmap to the screen density.
            return new BitmapDrawable(getResources(), bitmap);
        }
        else
        {
            return null;
        }
    }

    /**
     * Terminaison d'un appel en cours.
     */
    private void endCall()
    {
        // From API 28 onward, TelecomManager offers a public endCall; earlier versions need the
        // reflective path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            TelecomManager telecomManager = (TelecomManager) getActivity().getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null)
            {
                // Without the ANSWER_PHONE_CALLS permission, endCall throws SecurityException; it
                // is caught and printed so the dialog just closes.
                try
                {
                    // endCall returns true only when a call was actually ended, so the log line
                    // marks a real hang-up.
                    if(telecomManager.endCall())
                    {
                        Log.i(TAG, "End of call");
                    }
                }
                catch (SecurityException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            try
            {
                // getITelephony is not public on these versions, so it is looked up by name and
                // made accessible before being invoked.
                Method m = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                // The returned object is the telephony binder interface that exposes endCall.
                ITelephony telephonyService = (ITelephony) m.invoke(telephonyManager);
                if (telephonyService != null)
                {
                    if(telephonyService.endCall())
                    {
                        Log.i(TAG, "End of call");
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure in the reflective path is caught here, including a missing method,
                // refused access or a null service manager, so a failed hang-up only prints a
                // stack trace.
                e.printStackTrace();
            }
        }
    }
}
