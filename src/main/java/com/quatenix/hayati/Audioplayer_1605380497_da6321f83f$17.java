/*
 * Metadata callback for one audio item that closes dialog 3, fills the activity's detail fields
 * and then opens dialog 2. Title and file name come from the item, and artist, album and year come
 * from the details.
 */
package com.quatenix.hayati;

final class Audioplayer_1605380497_da6321f83f$17
        implements MetadataCallback {
    final Audioplayer_Activity audioplayer;
    final AudioItem item;

    Audioplayer_1605380497_da6321f83f$17(Audioplayer_Activity audioplayer,
                                         AudioItem audioitem) {
        this.audioplayer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        audioplayer.removeDialog(3);
        Audioplayer_Activity.access$5300(audioplayer);
        audioplayer.detailTitle = item.title;
        // Null details still lead to dialog 2, with artist, album and year blanked so that values
        // from an earlier item are not left behind.
        if (details != null) {
            audioplayer.detailArtist = details.artist;
            audioplayer.detailAlbum = details.album;
            audioplayer.detailYear = details.year;
        } else {
            audioplayer.detailArtist = "";
            audioplayer.detailAlbum = "";
            audioplayer.detailYear = "";
        }
        audioplayer.detailComment = "";
        audioplayer.detailFileName = item.fileName;
        Audioplayer_Activity.access$5100(audioplayer);
        // detailsLoaded is set before dialog 2 is shown.
        audioplayer.detailsLoaded = true;
        Audioplayer_Activity.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
