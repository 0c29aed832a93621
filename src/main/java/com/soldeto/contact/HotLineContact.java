/*
 * Contract for loading contacts from a result Intent and saving a contact's image by name.
 */
package com.soldeto.contact;

import android.content.Intent;
import android.graphics.Bitmap;

public interface HotLineContact 
{
	public void setContacts(Intent data);
	
	public void saveContactImage(Bitmap bm, String name);
}
