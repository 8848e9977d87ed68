package com.quatenix.hayati;

final class Audioplayer_1605380497_da6321f83f$17
        implements MetadataCallback {
    final Audioplayer_Activity this$0;
    final AudioItem val$item;

    Audioplayer_1605380497_da6321f83f$17(Audioplayer_Activity audioplayer,
                                         AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        this$0.removeDialog(3);
        Audioplayer_Activity.access$5300(this$0);
        this$0.detailTitle = val$item.title;
        if (details != null) {
            this$0.detailArtist = details.artist;
            this$0.detailAlbum = details.album;
            this$0.detailYear = details.year;
        } else {
            this$0.detailArtist = "";
            this$0.detailAlbum = "";
            this$0.detailYear = "";
        }
        this$0.detailComment = "";
        this$0.detailFileName = val$item.fileName;
        Audioplayer_Activity.access$5100(this$0);
        this$0.detailsLoaded = true;
        Audioplayer_Activity.access$5500(this$0);
        this$0.showDialog(2);
    }
}
