package cloud.torviria.fahdelkandari;

final class Podcast35213$16
	implements TrackInfoListener {

	final Podcast35213 this$0;
	final AudioItem val$a;

	Podcast35213$16(Podcast35213 podcast35213, AudioItem audioitem) {
		super();
		this$0 = podcast35213;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Title and URL always come from the audio item, not from the track info.
		this$0.removeDialog(3);
		Podcast35213.access$4700(this$0);
		this$0.infoTitle = val$a.title;
		// A null result still opens the info dialog, with empty artist, album and year.
		if (info != null) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoYear = info.year;
			
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoUrl = val$a.url;
		Podcast35213.access$4500(this$0);
		this$0.infoDialogRequested = true;
		Podcast35213.access$4900(this$0);
		this$0.showDialog(2);
	}
}
