package com.quatenix.hayati;

final class Audioplayer_1605380608_afb220fcdd$18 implements Runnable {
    final Audioplayer_1605380608_afb220fcdd this$0;
    final AudioItem                   val$item;

    Audioplayer_1605380608_afb220fcdd$18(Audioplayer_1605380608_afb220fcdd audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    /**
     * Same field reset as a metadata callback with no details. Here, though, refreshUi runs before
     * the fields change.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.dismissProgressDialog();
        this$0.refreshUi();
        this$0.itemTitle = val$item.title;
        this$0.detailArtist = "";
        this$0.detailAlbum = "";
        this$0.detailYear = "";
        this$0.detailNotes = "";
        this$0.itemUrl = val$item.url;
        this$0.isPlaylist();
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }
}
