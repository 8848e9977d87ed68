package com.quatenix.hayati;

final class Audioplayer_1605380805_696268fc9a$17 implements MetadataCallback
{

	final AudioItem item;
	final Audioplayer_1605380805_696268fc9a this$0;

	Audioplayer_1605380805_696268fc9a$17(Audioplayer_1605380805_696268fc9a activity, AudioItem audioitem)
	{
		this.this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackDetails trackdetails)
	{
		// Dialog 3 is removed first, and dialog 2 is shown only after every info field is set.
		this$0.removeDialog(3);
        Audioplayer_1605380805_696268fc9a.access$5300(this$0);
		this$0.infoTitle = item.title;
		if(trackdetails != null)
		{
			this$0.infoArtist = trackdetails.artist;
			this$0.infoAlbum = trackdetails.album;
			this$0.infoYear = trackdetails.year;
		} else
		{
			// Blanks replace missing metadata so values from a previously shown track do not
			// linger.
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		// The comment is always cleared; details come from the item, not the metadata.
		this$0.infoComment = "";
		this$0.infoDetails = item.info;
		Audioplayer_1605380805_696268fc9a.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1605380805_696268fc9a.access$5500(this$0);
		this$0.showDialog(2);
	}

}
