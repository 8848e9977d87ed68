/*
 * Metadata callback that fills the activity's track-detail fields for one audio item and opens
 * dialog 2. It closes dialog 3 and calls access$5300, copies artist, album and year from the
 * details, clears the comment, then calls access$5100, marks details loaded, calls access$5500 and
 * shows dialog 2.
 */
package com.quatenix.hayati;

final class Audioplayer_1605380026_d6bebd9698$17 implements MetadataCallback {

    Audioplayer_1605380026_d6bebd9698$17(Audioplayer_Activity audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        audioplayer.removeDialog(3);
        Audioplayer_Activity.access$5300(audioplayer);
        // Title and file name always come from the item, never from trackDetails.
        audioplayer.detailTitle = item.title;
        // A null result blanks artist, album and year instead of keeping the previous track's
        // values.
        if (trackDetails != null) {
            audioplayer.detailArtist = trackDetails.artist;
            audioplayer.detailAlbum = trackDetails.album;
            audioplayer.detailYear = trackDetails.year;
        } else {
            audioplayer.detailArtist = "";
            audioplayer.detailAlbum = "";
            audioplayer.detailYear = "";
        }
        audioplayer.detailComment = "";
        audioplayer.detailFileName = item.fileName;
        Audioplayer_Activity.access$5100(audioplayer);
        // detailsLoaded is set before access$5500 and showDialog(2) run.
        audioplayer.detailsLoaded = true;
        Audioplayer_Activity.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }

    final Audioplayer_Activity audioplayer;
    final AudioItem item;
}
