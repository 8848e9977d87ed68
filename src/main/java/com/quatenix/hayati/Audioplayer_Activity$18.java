/*
 * Fills the detail fields without metadata: closes dialog 3, takes the title and file name from
 * the bound item, sets every other detail field empty, marks the details loaded and shows dialog
 * 2. Unlike the metadata callback, access$5500 runs here before the fields are set.
 */
package com.quatenix.hayati;

final class Audioplayer_Activity$18 implements Runnable {

	final  Audioplayer_Activity outer;
	final  AudioItem item;
	
	Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem item) {
		this.outer =  activity;
		this.item  =  item; 
	}

	@Override
	public final void run() {
    	outer.removeDialog(3); // DIALOG_TRACK_DETAILS_LOADING
		Audioplayer_Activity.access$5300(outer);
		Audioplayer_Activity.access$5500(outer);
    	outer.detailTitle = item.title;
    	outer.detailArtist = "";
    	outer.detailAlbum = "";
    	outer.detailYear = "";
    	outer.detailComment = "";
    	outer.detailFileName = item.fileName;
		Audioplayer_Activity.access$5100(outer);
		outer.detailsLoaded = true;
		outer.showDialog(2); // DIALOG_TRACK_DETAILS
   	}
}
