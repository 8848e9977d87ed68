package com.quatenix.hayati;

final class Audioplayer_1605380497_da6321f83f$16
        implements Downloader.DownloadCallback {
    final Audioplayer_Activity this$0;
    final AudioItem val$item;

    Audioplayer_1605380497_da6321f83f$16(Audioplayer_Activity audioplayer,
                                         AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audioplayer_Activity.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onStatus(String message, int error) {
        // Only codes -3 and -1 record the message; any other code is ignored.
        if (error == -3 || error == -1)
            this$0.downloadMessage = message;
    }
}
