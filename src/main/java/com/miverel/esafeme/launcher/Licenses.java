/*
 * Licence flags read from licenses.xml in the app's private files directory, the file
 * LauncherActivity copies from the companion package. read parses that file into the inherited
 * document. It must succeed before any getter is called, because each getter dereferences the root
 * element. A flag is true only when its child element's text is exactly "1".
 */
package com.miverel.esafeme.launcher;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom2.JDOMException;

public class Licenses extends JDOMParser {
	private Context mContext;
	
	public Licenses(final Context context)
	{
		mContext = context;
	}
	
	public boolean read()
	{
		// Returns false for a null context, a missing file or malformed XML; rc is set only after
		// a full parse.
		boolean rc = false;
		
		if(mContext != null)
		{
			FileInputStream fis = null;

			try {
				fis = mContext.openFileInput("licenses.xml");
				super.read(fis);
				fis.close();	
				rc = true;
			}	catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			} catch (JDOMException e) {
				e.printStackTrace();
			}						
		}
		
		return rc;
	}
	
	public boolean write()
	{
		// Overwrites licenses.xml with the current document in pretty-printed form.
		boolean rc = false;
		
		if(mContext != null)
		{
			FileOutputStream fos;
			try {
				fos = mContext.openFileOutput("licenses.xml", Context.MODE_PRIVATE);
				super.write(fos);
		        fos.close();
		        rc = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		
		return rc;
	}
	
	public boolean getForms()
	{
		// A missing child gives null, which getValueBoolean turns into false.
		return super.getValueBoolean(super.getRootElement().getChild("Forms"), false);
	}
	
	public boolean getGuard()
	{
		return super.getValueBoolean(super.getRootElement().getChild("Guard"), false);
	}
	
	public boolean getIndoor()
	{
		return super.getValueBoolean(super.getRootElement().getChild("Indoor"), false);
	}
	
	public boolean getLauncher()
	{
		return super.getValueBoolean(super.getRootElement().getChild("Launcher"), false);
	}
	
	public boolean getLoneWorker()
	{
		return super.getValueBoolean(super.getRootElement().getChild("LoneWorker"), false);
	}
	
	public boolean getMedallion()
	{
		return super.getValueBoolean(super.getRootElement().getChild("Medallion"), false);
	}

}
