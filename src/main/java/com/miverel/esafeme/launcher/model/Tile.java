/*
 * Describes one launcher grid tile and carries it between Android components as a Parcelable. The
 * optional Intention and Application are flattened into fixed runs of two and five strings, so the
 * parcel layout is the same whether or not they are present. The private Parcel constructor reads
 * the values back in exactly the order writeToParcel writes them.
 */
package com.miverel.esafeme.launcher.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Tile implements Parcelable {

    private final int row;
    private final int column;
    private final String title;
    private final String textColor;
    private final String background;
    /**
     * Not final and may be null, like application, when the tile has no such child.
     */
    private Intention intention;
    private Application application;
    private final String image;
    private final int click;

    public Tile(int row, int column, String title, String textColor, String background, Intention intention, Application application, String image, int click) {
        this.row = row;
        this.column = column;
        this.title = title;
        this.textColor = textColor;
        this.background = background;
        this.intention = intention;
        this.application = application;
        this.image = image;
        this.click = click;
    }

    public int getRow() { return row; }
    public int getColumn() {return column; }
    public String getTitle() {return title; }
    public String getTextColor() {return textColor; }
    public String getBackground() {return background; }
    public Intention getIntention() {return intention; }
    public Application getApplication() {return application; }
    public String getImage() { return image; }
    public int getClick() {return click; }

    /**
     * Reads must follow writeToParcel exactly: two ints, three strings, two intention strings,
     * five application strings, image, then click. Any change to one method must be mirrored in
     * the other.
     */
    private Tile(Parcel in) {
        row = in.readInt();
        column = in.readInt();
        title = in.readString();
        textColor = in.readString();
        background = in.readString();
        String action = in.readString();
        String intentionData = in.readString();
        // A missing intention or application was written as nulls only
        intention = (action == null && intentionData == null) ? null : new Intention(action, intentionData);
        String label = in.readString();
        String applicationPackage = in.readString();
        String activity = in.readString();
        String service = in.readString();
        String applicationData = in.readString();
        // An Application whose five values were all null is rebuilt as null, the same rule the
        // intention above follows with its two values.
        application = (label == null && applicationPackage == null && activity == null && service == null && applicationData == null)
                ? null : new Application(label, applicationPackage, activity, service, applicationData);
        image = in.readString();
        click = in.readInt();
    }

    /**
     * Lets Android rebuild a Tile, or an array of them, from a parcel through the private
     * constructor.
     */
    public static final Creator<Tile> CREATOR = new Creator<Tile>() {
        @Override
        public Tile createFromParcel(Parcel in) {
            return new Tile(in);
        }

        @Override
        public Tile[] newArray(int size) {
            return new Tile[size];
        }
    };

    /**
     * 0 because a Tile holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(row);
        dest.writeInt(column);
        dest.writeString(title);
        dest.writeString(textColor);
        dest.writeString(background);
        // Null placeholders keep the intention block at two strings, so the reader stays in step.
        if (intention != null) {
            dest.writeString(intention.getAction());
            dest.writeString(intention.getData());
        }
        else {
            dest.writeString(null);
            dest.writeString(null);
        }
        // Here too, five null placeholders stand in for a missing application so the later fields
        // keep their positions.
        if (application != null) {
            dest.writeString(application.getLabel());
            dest.writeString(application.getPackage());
            dest.writeString(application.getActivity());
            dest.writeString(application.getService());
            dest.writeString(application.getData());
        }
        else {
            dest.writeString(null);
            dest.writeString(null);
            dest.writeString(null);
            dest.writeString(null);
            dest.writeString(null);
        }
        dest.writeString(image);
        dest.writeInt(click);
    }
}
