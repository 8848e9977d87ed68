package com.quatenix.hayati;

final class Audioplayer_1605380608_afb220fcdd$17 implements MetadataCallback {
    final Audioplayer_Activity audioplayer;
    final AudioItem                   item;

    Audioplayer_1605380608_afb220fcdd$17(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Null details leave artist, album and year
     * blank, and the comment is always cleared.
     */
    @Override
    public final void onTrackDetails(TrackDetails trackdetails) {
        audioplayer.removeDialog(3);
        Audioplayer_Activity.access$5300(audioplayer);
        audioplayer.detailTitle = item.title;
        if (trackdetails != null) {
            audioplayer.detailArtist = trackdetails.artist;
            audioplayer.detailAlbum = trackdetails.album;
            audioplayer.detailYear = trackdetails.year;
        } else {
            audioplayer.detailArtist = "";
            audioplayer.detailAlbum = "";
            audioplayer.detailYear = "";
        }
        audioplayer.detailComment = "";
        audioplayer.detailFileName = item.fileName;
        Audioplayer_Activity.access$5100(audioplayer);
        audioplayer.detailsLoaded = true;
        // access$5500 runs only after every field is updated, so the UI shows the new values.
        Audioplayer_Activity.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
