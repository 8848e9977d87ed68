package com.quatenix.hayati;

final class Audioplayer_1605380497_da6321f83f$17
        implements MetadataCallback {
    final Audioplayer_1605380497_da6321f83f this$0;
    final AudioItem val$item;

    Audioplayer_1605380497_da6321f83f$17(Audioplayer_1605380497_da6321f83f audioplayer,
                                         AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackDetails details) {
        this$0.removeDialog(3);
        Audioplayer_1605380497_da6321f83f.resetTrackState(this$0);
        this$0.trackTitle = val$item.title;
        if (details != null) {
            this$0.trackArtist = details.artist;
            this$0.trackAlbum = details.album;
            this$0.trackGenre = details.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackNotes = "";
        this$0.trackSource = val$item.source;
        Audioplayer_1605380497_da6321f83f.updateTrackDisplay(this$0);
        this$0.hasTrackInfo = true;
        Audioplayer_1605380497_da6321f83f.clearPlayerState(this$0);
        this$0.showDialog(2);
    }
}
