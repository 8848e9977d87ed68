/*
 * Fills the activity's track-detail fields when metadata arrives, with blank artist, album and
 * year if none was found, then removes dialog 3, marks the details loaded and shows dialog 2. The
 * title and file name always come from the item captured at construction, and the access$ calls
 * run in a fixed order around the field updates.
 */
package com.quatenix.hayati;

final class Audioplayer_1605380805_696268fc9a$17 implements MetadataCallback
{

	final AudioItem item;
	final Audioplayer_Activity audioplayer;

	Audioplayer_1605380805_696268fc9a$17(Audioplayer_Activity activity, AudioItem audioitem)
	{
		this.audioplayer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackdetails)
	{
		audioplayer.removeDialog(3);
        Audioplayer_Activity.access$5300(audioplayer);
		audioplayer.detailTitle = item.title;
		if(trackdetails != null)
		{
			audioplayer.detailArtist = trackdetails.artist;
			audioplayer.detailAlbum = trackdetails.album;
			audioplayer.detailYear = trackdetails.year;
		} else
		{
			audioplayer.detailArtist = "";
			audioplayer.detailAlbum = "";
			audioplayer.detailYear = "";
		}
		// The comment is always cleared; the file name comes from the item, not the metadata.
		audioplayer.detailComment = "";
		audioplayer.detailFileName = item.fileName;
		Audioplayer_Activity.access$5100(audioplayer);
		audioplayer.detailsLoaded = true;
		Audioplayer_Activity.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}

}
