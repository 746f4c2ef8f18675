/**
 * Holds the user-interface texts as public constant String arrays, one array per message, with the
 * variants of that message at fixed indexes. Index 0 of each array is English and index 1 is a
 * non-ASCII form of the same message. The arrays from strImageInfo through strAmbientLevel carry
 * two further English entries at indexes 2 and 3; all other arrays have exactly two entries.
 */
class StringTable {
	public static final String[] strConnecting = { "Connecting", "\uba1d\ubacf\ubb77" };

	public static final String[] strDisconnected = { "Disconnected",
			"\uba1d\ubacf\uade9\uba1b\ubb5a\uada2\uadcf\uada2\uadab\uac03" };

	public static final String[] strFailToConnect = { "Fail To Connect",
			"\uba1d\ubacf\uadb8\ub82a\ubd32\uada2\uadcf\uada2\uadab..." };

	public static final String[] strConnect = { "Connect", "\uba1d \ubacf" };

	public static final String[] strDisconnect = { "Disconnect", "\uba1b \ubb5a" };

	public static final String[] strNoVideo = { "NO VIDEO INPUT", "\uae2e\uae22\uae06\ubcfa\uc00d\uadb6\uada2" };

	public static final String[] strUnauthIP = { "Unauthorized IP",
			"IP\uadfa\uae24\uae52\uae1a\ub65b\ub67d\uad95\uad87\uaddf\uadcf\uada7\uadea" };

	public static final String[] strChannelDisabled = { "CHANNEL DISABLED",
			"\ubdc4\ufffd\ub811 \ufffd\uae3f\uae5b\uae28\uae51" };

	public static final String[] strServerIsFull = { "Server Is FULL",
			"\uae16\ufffd\uae2b\uadc9\uadbb\uadfa\uae0f\uae1c\uae1a\uad95\ub72b\uadea\uadb3\uad8b\uadcf\uada5" };

	public static final String[] strUnauthUser = { "Unauthorized User",
			"\uae47\ufffd\uae17\ufffd\ub65b\ub67d\uad95\uad87\uaddf\uadcf\uada7\uadea" };

	public static final String[] strUnknownTOF = { "Unknown TOF", "\ubf1f\ubb62\uadbbTOF\uadb3\uada5\uac03" };

	public static final String[] strCancel = { "CANCEL", "\uae0c\uae3f\uae5b\uae1c\uae51" };

	public static final String[] strOK = { "OK", "\ub474\ubd03" };

	/**
	 * The leading spaces in the English entries of strID and strPassword are part of the text, so
	 * these two labels come out padded.
	 */
	public static final String[] strID = { "        ID", "\uae47\ufffd\uae17\ufffd\ubf39 " };

	public static final String[] strPassword = { " Password", "\uae2c\uae1a\uae57\ufffd\uae24 " };

	public static final String[] strLogin = { "Login", "\uae53\uae10\uadfd\uae5b" };

	/**
	 * From here through strAmbientLevel, entries 2 and 3 hold an alternative English wording that
	 * can differ from entry 0, as Caption does for Image Info here.
	 */
	public static final String[] strImageInfo = { "Image Info.", "\uae2e\uae22\uae06\ub943\ubeaa", "Caption", "Caption" };

	public static final String[] strColor = { "Color", "\ube52\ub7fb\ub961", "Color", "Color" };

	public static final String[] strShow = { "Show", "\ufffd\ub811", "Show", "Show" };

	public static final String[] strWhite = { "White", "\ubd4f", "White", "White" };

	public static final String[] strBlack = { "Black", "\ub712", "Black", "Black" };

	public static final String[] strQualityBox = { "Quality Box",
			"\uae32\uae05\ufffd\uae07\uae1a\uae04\uae4f\uadfa\uba20\ubbe6", "Focus Area", "Focus Area" };

	public static final String[] strNewQBOX = { "New QBOX", "\ub977\ub52e\ub77f\ub9df", "New Area", "New Area" };

	public static final String[] strEnQBOX = { "Enable QBOX", "\ufffd\ub811", "Enable Area", "Enable Area" };

	/**
	 * The English entry at index 0 ends with a space, unlike the wordings at indexes 2 and 3.
	 */
	public static final String[] strDisQBOX = { "Disable QBOX ", "\ubdc4\ufffd\ub811", "Disable Area", "Disable Area" };

	/**
	 * The alternative wording here is Masking Level.
	 */
	public static final String[] strAmbientLevel = { "Ambient Level", "\ub456\ube2b\uadbb\ub42a\ub832", "Masking Level",
			"Masking Level" };

	/**
	 * From here on the arrays have two entries again, so index 2 or 3 is out of bounds for them.
	 */
	public static final String[] strFocusSensi = { "Focus Sensitivity", "\uae32\uae05\ufffd\uae07\uae1a\ub4be\ubc57" };

	public static final String[] strImageQuality = { "Image Quality", "\ub42a\ub832" };

	public static final String[] strLevel = { "Level ", "\uae52\uae39\uae51 " };

	/**
	 * The remaining arrays hold full sentences rather than short labels, still English first and
	 * the non-ASCII form second.
	 */
	public static final String[] strNoVideoControl = { "You have no access right for video Control.",
			"\uae2e\uae22\uae06\uae13\uae5b\uae23\uae53\ufffd\uae51\uadb8\ub4eb\uada5\uade1\uadfa\uae0f\uae1c\uae1a\ub65b\uad95\uad87\uaddf\uadcf\uada7\uadea\uac03" };

	public static final String[] strNoPTZControl = { "You have no access right for Pan/Tilt/Zoom Control.",
			"\uae2c\uae5b\ufffd\ufffd\uae51\uae23\ufffd\uae1b\ufffd\ufffd\uae13\uae5b\uae23\uae53\ufffd\uae51\uadb8\ub4eb\uada5\uade1\uadfa\uae0f\uae1c\uae1a\ub65b\ub67d\uad95\uad87\uaddf\uadcf\uada7\uadea\uac03" };

	public static final String[] strZoomControlDevice = { "Zoom Control Device or Lens not mounted in this CAM",
			"\uae1b\ufffd\ufffd\uae13\uae5b\uae23\uae53\ufffd\uae51\uae22\uae2b\uadfd\uae1a\uadcf\uadab\uadbc\uae1b\ufffd\ufffd\uad95\ufffd\uae02\uae5b\uae23\uada0\uade2\uadb2\uad8b\uadcf\uada7\uadea\uac03" };
}
