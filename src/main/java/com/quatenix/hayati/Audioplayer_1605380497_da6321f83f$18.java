package com.quatenix.hayati;

final class Audioplayer_1605380497_da6321f83f$18
        implements Runnable {
    final Audioplayer_1605380497_da6321f83f this$0;
    final AudioItem val$item;

    Audioplayer_1605380497_da6321f83f$18(Audioplayer_1605380497_da6321f83f audioplayer,
                                         AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1605380497_da6321f83f.resetTrackState(this$0);
        Audioplayer_1605380497_da6321f83f.clearPlayerState(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackNotes = "";
        this$0.trackSource = val$item.source;
        Audioplayer_1605380497_da6321f83f.updateTrackDisplay(this$0);
        this$0.hasTrackInfo = true;
        this$0.showDialog(2);
    }
}
