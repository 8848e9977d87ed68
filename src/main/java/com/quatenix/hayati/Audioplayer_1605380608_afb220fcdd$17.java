package com.quatenix.hayati;

final class Audioplayer_1605380608_afb220fcdd$17 implements MetadataCallback {
    final Audioplayer_Activity this$0;
    final AudioItem                   val$item;

    Audioplayer_1605380608_afb220fcdd$17(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Null details leave artist, album and year
     * blank, and notes are always cleared.
     */
    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        this$0.removeDialog(3);
        Audioplayer_Activity.access$5300(this$0);
        this$0.detailTitle = val$item.title;
        if (trackdetails != null) {
            this$0.detailArtist = trackdetails.artist;
            this$0.detailAlbum = trackdetails.album;
            this$0.detailYear = trackdetails.year;
        } else {
            this$0.detailArtist = "";
            this$0.detailAlbum = "";
            this$0.detailYear = "";
        }
        this$0.detailComment = "";
        this$0.detailFileName = val$item.fileName;
        Audioplayer_Activity.access$5100(this$0);
        this$0.detailsLoaded = true;
        // access$5500 runs only after every field is updated, so the UI shows the new values.
        Audioplayer_Activity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
