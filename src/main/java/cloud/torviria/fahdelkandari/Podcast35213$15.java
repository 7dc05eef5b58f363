package cloud.torviria.fahdelkandari;

final class Podcast35213$15 implements RemoteMetadataTask.Listener {

	final Podcast35213 this$0;
	final AudioItem val$a;

	Podcast35213$15(Podcast35213 podcast, AudioItem audioitem) {
		super();
		this$0 = podcast;
		val$a = audioitem;
	}

	@Override
	public final void onInfo(ShoutcastInfo shoutcastinfo) {
		Podcast35213.access$2700(this$0, val$a, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in lastBadHtml. Other errors are dropped.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
