/*
 * Runnable for one audio item that shows dialog 2 without metadata: it removes dialog 3, takes the
 * title and file name from the item and sets every other detail field to an empty string.
 */
package com.quatenix.hayati;

final class Audioplayer_1605380497_da6321f83f$18
        implements Runnable {
    final Audioplayer_Activity audioplayer;
    final AudioItem item;

    Audioplayer_1605380497_da6321f83f$18(Audioplayer_Activity audioplayer,
                                         AudioItem audioitem) {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_Activity.access$5300(audioplayer);
        // Here access$5500 runs before the detail fields are filled, unlike the metadata callback,
        // which calls it after setting detailsLoaded.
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
}
