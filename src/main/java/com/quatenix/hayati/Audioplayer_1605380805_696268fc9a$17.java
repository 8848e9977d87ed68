package com.quatenix.hayati;

final class Audioplayer_1605380805_696268fc9a$17 implements MetadataCallback
{

	final AudioItem item;
	final Audioplayer_Activity this$0;

	Audioplayer_1605380805_696268fc9a$17(Audioplayer_Activity activity, AudioItem audioitem)
	{
		this.this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackdetails)
	{
		// Dialog 3 is removed first, and dialog 2 is shown only after every info field is set.
		this$0.removeDialog(3);
        Audioplayer_Activity.access$5300(this$0);
		this$0.detailTitle = item.title;
		if(trackdetails != null)
		{
			this$0.detailArtist = trackdetails.artist;
			this$0.detailAlbum = trackdetails.album;
			this$0.detailYear = trackdetails.year;
		} else
		{
			// Blanks replace missing metadata so values from a previously shown track do not
			// linger.
			this$0.detailArtist = "";
			this$0.detailAlbum = "";
			this$0.detailYear = "";
		}
		// The comment is always cleared; details come from the item, not the metadata.
		this$0.detailComment = "";
		this$0.detailFileName = item.fileName;
		Audioplayer_Activity.access$5100(this$0);
		this$0.detailsLoaded = true;
		Audioplayer_Activity.access$5500(this$0);
		this$0.showDialog(2);
	}

}
