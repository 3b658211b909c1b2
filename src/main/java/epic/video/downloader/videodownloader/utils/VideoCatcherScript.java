package epic.video.downloader.videodownloader.utils;

public class VideoCatcherScript {

    /**
     * A javascript: address loaded into each finished page. When a video of the page starts to
     * play, the page navigates to the video's source, so that shouldOverrideUrlLoading sees it.
     */
    public static String getScript() {
        return "javascript:(function(){"
                + "if(window.videoCatcher){return;}window.videoCatcher=true;"
                + "document.addEventListener('play',function(e){"
                + "var v=e.target;var src=v.currentSrc||v.src;"
                + "if(!src){var s=v.querySelector('source');src=s?s.src:'';}"
                + "if(src&&src.indexOf('blob:')!==0){v.pause();window.location.href=src;}"
                + "},true);})()";
    }
}
