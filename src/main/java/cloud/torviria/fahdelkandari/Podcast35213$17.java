package cloud.torviria.fahdelkandari;

final class Podcast35213$17 implements Runnable {

	final Podcast35213 this$0;
	final AudioItem val$a;

	Podcast35213$17(Podcast35213 podcast35213, AudioItem audioitem) {
		super();
		this$0 = podcast35213;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Podcast35213.access$4700(this$0);
		Podcast35213.access$4900(this$0);
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoUrl = val$a.url;
		Podcast35213.access$4500(this$0);
		this$0.infoDialogRequested = true;
		this$0.showDialog(2);
	}
}
