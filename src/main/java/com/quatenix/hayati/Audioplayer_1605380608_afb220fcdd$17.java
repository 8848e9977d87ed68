package com.quatenix.hayati;

final class Audioplayer_1605380608_afb220fcdd$17 implements MetadataCallback {
    final Audioplayer_1605380608_afb220fcdd this$0;
    final AudioItem                   val$item;

    Audioplayer_1605380608_afb220fcdd$17(Audioplayer_1605380608_afb220fcdd audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Null details leave artist, album and year
     * blank, and notes are always cleared.
     */
    @Override
    public final void onMetadata(TrackDetails trackdetails) {
        this$0.removeDialog(3);
        this$0.dismissProgressDialog();
        this$0.itemTitle = val$item.title;
        if (trackdetails != null) {
            this$0.detailArtist = trackdetails.artist;
            this$0.detailAlbum = trackdetails.album;
            this$0.detailYear = trackdetails.year;
        } else {
            this$0.detailArtist = "";
            this$0.detailAlbum = "";
            this$0.detailYear = "";
        }
        this$0.detailNotes = "";
        this$0.itemUrl = val$item.url;
        this$0.isPlaylist();
        this$0.infoLoaded = true;
        // refreshUi runs only after every field is updated, so the UI shows the new values.
        this$0.refreshUi();
        this$0.showDialog(2);
    }
}
