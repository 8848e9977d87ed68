/*
 * Runnable that shows dialog 2 for one audio item with only its title and file name, leaving
 * artist, album, year and comment blank. Unlike the metadata callback in $17, it calls access$5500
 * before filling the fields and before detailsLoaded is set.
 */
package com.quatenix.hayati;

final class Audioplayer_1605380026_d6bebd9698$18 implements Runnable {

    Audioplayer_1605380026_d6bebd9698$18(Audioplayer_Activity audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_Activity.access$5300(audioplayer);
        Audioplayer_Activity.access$5500(audioplayer);
        audioplayer.detailTitle = item.title;
        audioplayer.detailArtist = "";
        audioplayer.detailAlbum = "";
        audioplayer.detailYear = "";
        audioplayer.detailComment = "";
        audioplayer.detailFileName = item.fileName;
        Audioplayer_Activity.access$5100(audioplayer);
        audioplayer.detailsLoaded = true;
        audioplayer.showDialog(2);
    }

    final Audioplayer_Activity audioplayer;
    final AudioItem item;
}
