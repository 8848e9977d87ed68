package com.quatenix.hayati;

final class Audioplayer_1605380608_afb220fcdd$18 implements Runnable {
    final Audioplayer_Activity this$0;
    final AudioItem                   val$item;

    Audioplayer_1605380608_afb220fcdd$18(Audioplayer_Activity audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    /**
     * Same field reset as a metadata callback with no details. Here, though, access$5500 runs before
     * the fields change.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_Activity.access$5300(this$0);
        Audioplayer_Activity.access$5500(this$0);
        this$0.detailTitle = val$item.title;
        this$0.detailArtist = "";
        this$0.detailAlbum = "";
        this$0.detailYear = "";
        this$0.detailComment = "";
        this$0.detailFileName = val$item.fileName;
        Audioplayer_Activity.access$5100(this$0);
        this$0.detailsLoaded = true;
        this$0.showDialog(2);
    }
}
