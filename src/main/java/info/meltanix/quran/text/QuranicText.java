package info.meltanix.quran.text;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.quran.QuranicVerse;

import java.text.Collator;

/**
 * A text and its place among the open texts (its order), or -1 when it is closed.
 */
public class QuranicText implements Comparable<QuranicText> {

	private final QuranicTextIdentifier identifier;
	private int order;

	/**
	 * A text from "id;order"; its identifier is line id of the local Files.txt.
	 */
	public QuranicText(String idAndOrder) {
		// "3;2" gives text 3 at order 2. The fields are not trimmed, so a space around a number
		// throws NumberFormatException.
		String[] fields = idAndOrder.split(";");
		int id = Integer.parseInt(fields[0]);
		identifier = new QuranicTextIdentifier(IOEssentials.fetchLine(QuranicTextManager.getTextFile("Files.txt"), id + 1));
		order = Integer.parseInt(fields[1]);
	}

	public QuranicText(QuranicTextIdentifier identifier, int order) {
		this.identifier = identifier;
		this.order = order;
	}

	public QuranicTextIdentifier getIdentifier() {
		return identifier;
	}

	public int getOrder() {
		return order;
	}

	/** -1 closes the text. */
	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * The verse's line of this text's file, or "" when there is none.
	 */
	public String getVerseContent(QuranicVerse verse) {
		return IOEssentials.fetchLine(QuranicTextManager.getTextFile(identifier.getID()), verse.getIndex() + 1);
	}

	/**
	 * Open texts by their order, then closed ones; texts of equal order by
	 * "languageCode-author-type".
	 */
	@Override
	public int compareTo(QuranicText other) {
		// Two closed texts both have -1 and land here; collation then gives them a stable order.
		if (order == other.order) {
			Collator collator = Collator.getInstance();
			// Tertiary strength: differences in case and accents both count.
			collator.setStrength(Collator.TERTIARY);
			return collator.compare(sortKey(), other.sortKey());
		}
		// -1 sorts last even though it is the smallest order.
		if (order == -1) {
			return 1;
		}
		if (other.order == -1) {
			return -1;
		}
		return order < other.order ? -1 : 1;
	}

	private String sortKey() {
		return identifier.getLanguageCode() + "-" + identifier.getAuthor() + "-" + identifier.getType();
	}
}
