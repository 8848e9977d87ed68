package com.quatenix.hayati;

final class Audioplayer_1605380026_d6bebd9698$17 implements MetadataCallback {

    Audioplayer_1605380026_d6bebd9698$17(Audioplayer_1605380026_d6bebd9698 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackDetails trackDetails) {
        audioplayer.removeDialog(3);
        Audioplayer_1605380026_d6bebd9698.access$5300(audioplayer);
        audioplayer.itemTitle = item.title;
        // A null result blanks artist, album and genre instead of keeping the previous track's
        // values.
        if (trackDetails != null) {
            audioplayer.trackArtist = trackDetails.artist;
            audioplayer.trackAlbum = trackDetails.album;
            audioplayer.trackGenre = trackDetails.genre;
        } else {
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackGenre = "";
        }
        // The comment is cleared in both cases.
        audioplayer.trackComment = "";
        audioplayer.itemUrl = item.url;
        Audioplayer_1605380026_d6bebd9698.access$5100(audioplayer);
        // infoLoaded is set before access$5500 and showDialog(2) run.
        audioplayer.infoLoaded = true;
        Audioplayer_1605380026_d6bebd9698.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }

    final Audioplayer_1605380026_d6bebd9698 audioplayer;
    final AudioItem item;
}
