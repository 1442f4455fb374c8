/*
 * Holds the launcher settings read from XML: page background, screen flags, grid sizes and the
 * tile list. Tile is Parcelable so that tile lists can be passed in fragment arguments.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, with
 * fixed-size null padding for a missing intention or application. The outer class only has a
 * constructor and getters.
 */
package com.miverel.esafeme.launcher;

import android.os.Parcel;
import android.os.Parcelable;

import com.miverel.esafeme.launcher.model.Application;
import com.miverel.esafeme.launcher.model.Intention;

import java.util.ArrayList;

public class Parameters {

	private String background;
	private boolean fullScreen;
	private boolean statusBarExpand;
	/**
	 * Sizes are stored as given, 0 when the XML leaves them out; nothing here checks their range
	 * or how they relate to the tile count.
	 */
	private int rowsNumber;
	private int columnsNumber;
	private int rowsNumberDisplayed;
	private int columnsNumberDisplayed;
	/**
	 * The list is stored and returned by reference, so changes made through getTiles show up in
	 * this object.
	 */
	private ArrayList<Tile> tiles;
	
	public Parameters(String background, boolean fullScreen, boolean statusBarExpand, int rowsNumber, int columnsNumber, int rowsNumberDisplayed, int columnsNumberDisplayed, ArrayList<Tile> tiles) {		
		this.background = background;
		this.fullScreen = fullScreen;
		this.statusBarExpand = statusBarExpand;
		this.rowsNumber = rowsNumber;
		this.columnsNumber = columnsNumber;
		this.rowsNumberDisplayed = rowsNumberDisplayed;
		this.columnsNumberDisplayed = columnsNumberDisplayed;
		this.tiles = tiles;
	}
	
	public String getBackground() {
		return background;
	}

	public boolean getFullScreen() {
		return fullScreen;
	}

	public boolean getStatusBarExpand() {
		return statusBarExpand;
	}

	public int getRowsNumber() {
		return rowsNumber;
	}

	public int getColumnsNumber() {
		return columnsNumber;
	}

	public int getRowsNumberDisplayed() {
		return rowsNumberDisplayed;
	}
	
	public int getColumnsNumberDisplayed() {
		return columnsNumberDisplayed;
	}

	public ArrayList<Tile> getTiles() {
		return tiles;
	}
	
	/**
	 * One tile: grid position, optional title and color strings, a Base64 image string, and an
	 * optional intention or application to start on tap. Any reference field may be null.
	 */
	public static class Tile implements Parcelable {
		private int row;
		private int column;
		private String title;
		private String textColor;
		private String background;
		private Intention intention;
		private Application application;
		private String image;
	
		public Tile(int row, int column, String title, String textColor, String background, Intention intention, Application application, String image) {		
			this.row = row;
			this.column = column;
			this.title = title;
			this.textColor = textColor;
			this.background = background;
			this.intention = intention;
			this.application = application;
			this.image = image;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
		
		public String getTitle() {
			return title;
		}

		public String getTextColor() {
			return textColor;
		}

		public String getBackground() {
			return background;
		}

		public Intention getIntention() {
			return intention;
		}
		
		public Application getApplication() {
			return application;
		}		

		public String getImage() {
			return image;
		}
		
		@Override
		public int describeContents() {
			// No field is a file descriptor, so no special contents are flagged.
			return 0;
		}
	
		// To marshall
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The parcel layout is two ints, three strings, two intention strings, five
			// application strings and then the image. Any change here must be copied to
			// Tile(Parcel) in the same order.
			dest.writeInt(row);
			dest.writeInt(column);
			dest.writeString(title);
			dest.writeString(textColor);
			dest.writeString(background);
			// A missing intention or application is written as the same number of nulls: two for
			// an intention, five for an application. This keeps later fields in their slots.
			if (intention != null) {
				dest.writeString(intention.getAction());
				dest.writeString(intention.getData());
			} else {
				dest.writeString(null);
				dest.writeString(null);
			}
			if (application != null) {
				dest.writeString(application.getLabel());
				dest.writeString(application.getPackage());
				dest.writeString(application.getActivity());
				dest.writeString(application.getService());
				dest.writeString(application.getData());
			} else {
				dest.writeString(null);
				dest.writeString(null);
				dest.writeString(null);
				dest.writeString(null);
				dest.writeString(null);
			}
			dest.writeString(image);
		}

		// To unmarshall
	    public static final Creator<Tile> CREATOR = new MyCreator();

	    public static class MyCreator implements Creator<Tile> {
	        
	    	public Tile createFromParcel(Parcel p) {
	    		return new Tile(p);
	        }
	        
	        public Tile[] newArray(int size) {
	        	return new Tile[size];
	        }
	        
	    }
		
	    // To unmarshall
		public Tile(Parcel source) {
			// Reads fields in the order writeToParcel wrote them. An intention or application
			// whose fields all read back null was missing, and is null again.
			row = source.readInt();
			column = source.readInt();
			title = source.readString();
			textColor = source.readString();
			background = source.readString();
			// Empty objects are created first and filled through their setters in the order the
			// values were written.
			intention = new Intention(null, null);
			intention.setAction(source.readString());
			intention.setData(source.readString());
			application = new Application(null, null, null, null, null);
			application.setLabel(source.readString());
			application.setPackage(source.readString());
			application.setActivity(source.readString());
			application.setService(source.readString());
			application.setData(source.readString());
			// An intention or application that was present with every field null cannot be told
			// apart from a missing one, and it also comes back as null.
			if (intention.getAction() == null && intention.getData() == null) intention = null;
			if (application.getLabel() == null && application.getPackage() == null && application.getActivity() == null
					&& application.getService() == null && application.getData() == null) application = null;
			// The image comes last, after the five application strings. Reading it any earlier
			// would shift every later value by one slot.
			image = source.readString();
		}
	}
}
