package com.quatenix.hayati;

final class Audioplayer_1605380026_d6bebd9698$18 implements Runnable {

    Audioplayer_1605380026_d6bebd9698$18(Audioplayer_1605380026_d6bebd9698 audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1605380026_d6bebd9698.access$5300(audioplayer);
        Audioplayer_1605380026_d6bebd9698.access$5500(audioplayer);
        audioplayer.itemTitle = item.title;
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackGenre = "";
        audioplayer.trackComment = "";
        audioplayer.itemUrl = item.url;
        Audioplayer_1605380026_d6bebd9698.access$5100(audioplayer);
        audioplayer.infoLoaded = true;
        audioplayer.showDialog(2);
    }

    final Audioplayer_1605380026_d6bebd9698 audioplayer;
    final AudioItem item;
}
