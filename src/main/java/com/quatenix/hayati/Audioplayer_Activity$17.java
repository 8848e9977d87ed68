/*
 * When track details arrive, closes dialog 3, fills the activity's detail fields from the bound
 * item and the results, then marks the details loaded and shows dialog 2. A null result sets
 * artist, album and year to empty strings, and the comment is always cleared.
 */
package com.quatenix.hayati;

final class Audioplayer_Activity$17 implements MetadataCallback {

	final  Audioplayer_Activity outer;
	final  AudioItem item;
	
	Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem item) {
		this.outer =  activity;
		this.item  =  item; 
	}

	@Override
	public final void onTrackDetails(TrackDetails results) {
    	outer.removeDialog(3); // DIALOG_TRACK_DETAILS_LOADING
		Audioplayer_Activity.access$5300(outer);
    	outer.detailTitle = item.title;
    	if (results != null) {
    		outer.detailArtist = results.artist;
    		outer.detailAlbum = results.album;
    		outer.detailYear = results.year;
    	}
    	else {
    		outer.detailArtist = "";
    		outer.detailAlbum = "";
    		outer.detailYear = "";
    	}
    	outer.detailComment = "";
    	outer.detailFileName = item.fileName;

		Audioplayer_Activity.access$5100(outer);
		outer.detailsLoaded = true;
		Audioplayer_Activity.access$5500(outer);
		outer.showDialog(2); // DIALOG_TRACK_DETAILS
   	}
}
