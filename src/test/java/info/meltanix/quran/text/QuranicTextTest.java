/*
 * Checks that text index lines are read into identifiers, that texts sort in order, and that
 * lookups work in the static registry QuranicTextList. An index line reads as ID;language
 * code;type index;author. The registry is shared static state, so the lookup test clears it before
 * and after its checks.
 */
package info.meltanix.quran.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class QuranicTextTest {

	/**
	 * An order of -1 marks a text that is not open, as the sort test shows.
	 */
	private static QuranicText text(String line, int order) {
		return new QuranicText(new QuranicTextIdentifier(line), order);
	}

	@Test
	public void readsIdentifiersFromIndexLines() {
		// "tr" shows as Turkish and type 0 as TRANSLATION. toString joins language, type and
		// author with " - ".
		QuranicTextIdentifier tr = new QuranicTextIdentifier("2;tr;0;Sample Translator");
		assertEquals(2, tr.getID());
		assertEquals(QuranicTextType.TRANSLATION, tr.getType());
		assertEquals("Turkish - Translation - Sample Translator", tr.toString());
		assertFalse(tr.isRightToLeft());

		// An empty author reads as "?". Arabic is right-to-left.
		QuranicTextIdentifier ar = new QuranicTextIdentifier("1;ar;3;");
		assertEquals("?", ar.getAuthor());
		assertEquals("Arabic", ar.getLanguage());
		assertEquals(3, ar.getType().index);
		assertTrue(ar.isRightToLeft());
		// Equality goes by ID alone: language, type and author all differ here, yet ID 2 makes the
		// two equal.
		assertEquals(tr, new QuranicTextIdentifier("2;en;4;Other"));
	}

	@Test
	public void ordersOpenTextsFirstThenByLanguageAuthorAndType() {
		QuranicText open0 = text("0;tr;0;Z", 0);
		QuranicText open1 = text("1;ar;0;A", 1);
		QuranicText arA = text("2;ar;1;A", -1);
		QuranicText arB = text("3;ar;0;B", -1);
		QuranicText enA = text("4;en;0;A", -1);
		List<QuranicText> texts = new ArrayList<QuranicText>(Arrays.asList(enA, arB, open1, arA, open0));
		// Open texts come first, by their order. Closed texts follow by language code, then
		// author, then type. arA (type 1) comes before arB (type 0), so author ranks above type.
		Collections.sort(texts);
		assertEquals(Arrays.asList(open0, open1, arA, arB, enA), texts);
	}

	@Test
	public void looksUpOpenTextsByOrderAndIdentifier() {
		QuranicTextList.removeAll();
		QuranicText second = text("7;en;0;A", 2);
		QuranicText first = text("3;de;0;B", 0);
		QuranicTextList.addText(second);
		QuranicTextList.addText(first);
		assertEquals(2, QuranicTextList.getTextCount());
		assertSame(first, QuranicTextList.getTextByOrder(0));
		// a text dropped at load leaves a gap in the orders: the next one takes its place
		assertSame(second, QuranicTextList.getTextByOrder(1));
		// Only orders from 0 up to count - 1 resolve, so with two texts order 2 gives null.
		assertNull(QuranicTextList.getTextByOrder(2));
		// The match goes by ID 7 only, whatever the other fields say. ID 4 was never added, so it
		// gives null.
		assertSame(second, QuranicTextList.getTextByIdentifier(new QuranicTextIdentifier("7;fr;1;C")));
		assertNull(QuranicTextList.getTextByIdentifier(new QuranicTextIdentifier("4;en;0;A")));
		QuranicTextList.removeAll();
		assertEquals(0, QuranicTextList.getTextCount());
	}
}
