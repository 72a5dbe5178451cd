/*
 * Builds the Android views that display a legal document: a column of section entries with a
 * display-mode spinner, a ViewFlipper of pages, expandable trees of document parts, and article
 * text shown as spanned, hyphenated blocks. ArticlePager owns the flipper and toolbar. It turns
 * sections read through LegalReferences handles into SpannableStringBuilder text with colored
 * labels, superscripts and links, then flushes that text into ArticleTextView blocks.
 * DocumentTreeView shows a section's parts through a cursor tree adapter, building one
 * ArticleTextView per article row and keeping it, and the child cursors, until clearAll.
 * ToolbarPanel stores an id per entry that onPositionChanged reads, so entries must be added with
 * addSectionItem before their position is shown, and removeSectionsFrom trims toolbar, trees and
 * flipper from the same index.
 */
package ro.belvino.billing;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ro.belvino.android.legi.R;

/**
 * Holds no state of its own; it only groups the pager and the widget classes.
 */
public final class LegislationViews {

	/**
	 * Owns the flipper of pages and the toolbar above it; positions reported through
	 * PositionListener switch the shown page and the highlighted toolbar entry.
	 */
	public static final class ArticlePager implements LegalReferences.PositionListener {
		/**
		 * Indexed like the toolbar entries and flipper pages: removeSectionsFrom trims all three
		 * from the same position.
		 */
		List<ArticleWidgets.DocumentTreeView> sections;
		ArticleWidgets.ToolbarPanel toolbar;
		ViewFlipper flipper;
		/**
		 * Label colors indexed by section depth minus 33, so depth 33 uses entry 0 and depth 46
		 * uses entry 13; the constructor fills it from the theme's artItemColors array.
		 */
		private int itemColors[];
		/**
		 * Last adapter made by createListView; removeSectionsFrom stops it when the pending page
		 * falls in the removed range.
		 */
		ArticleListAdapter treeAdapter;
		ArticleWidgets.ArticleScrollPanel articlePanel;
		/**
		 * restorePendingView puts pendingView back at flipper index pendingIndex; pendingIndex -1
		 * means no page is pending.
		 */
		View pendingView;
		int pendingIndex;
		/**
		 * True while an extra page sits as the last flipper child; removeExtraView relies on that
		 * position.
		 */
		boolean hasExtraView;
		boolean hasPending;

		/**
		 * Each '^' starts a superscript run that reaches to the next chunkBreaks character or to
		 * the end; the '^' itself is dropped, while a '^' inside a run stays as text because it is
		 * not a break. For "a^1 b" the result is "a1 b" with "1" raised and shrunk to 75%. Null
		 * gives null, and text without '^' is wrapped unchanged.
		 */
		public static Spanned buildSuperscripts(String s) {
			// Characters that end a superscript run: space, closing parenthesis, comma, period,
			// hyphen, en dash and semicolon.
			String chunkBreaks = " ),.-–;";
			if (s == null)
				return null;
			int pos = s.indexOf('^');
			if (pos >= 0) {
				SpannableStringBuilder result = new SpannableStringBuilder();
				result.append(s.substring(0, pos));
				while (true) {
					int next;
					int off;
					for (off = ++pos; off < s.length()
							&& chunkBreaks.indexOf(s.charAt(off)) < 0; off++)
						;
					// A run that reaches the end is flagged as -1, so the rest of the string is
					// the run and the loop stops after spanning it.
					if (off >= s.length())
						off = -1;
					next = result.length();
					result.append(s.substring(pos,
							off <= 0 ? s.length() : off));
					// Exclusive at both ends, so text appended later at either edge does not
					// inherit the superscript.
					result.setSpan(new SuperscriptSpan(), next,
							result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					result.setSpan(new RelativeSizeSpan(0.75F), next,
							result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (off < 0)
						break;
					// The search resumes after the break character, which cannot be '^'; the plain
					// text from the break up to the next marker, or to the end, follows the run
					// unstyled.
					pos = s.indexOf('^', off + 1);
					result.append(s.substring(off,
							pos <= 0 ? s.length() : pos));
					if (pos <= 0)
						break;
				}
				return result;
			} else {
				return new SpannedString(s);
			}
		}

		/**
		 * Same '^' handling as buildSuperscripts, but appends to an existing builder, records the
		 * source offset of each removed marker, and then turns each SortKey into a URLSpan. The
		 * local start is the builder length before appending and moves every link offset into
		 * builder coordinates.
		 */
		private static void appendSuperscripts(SpannableStringBuilder appendTo,
				String addSource, List<LegalReferences.SortKey> addLinks) {
			String chunkBreaks = " ),.-–;";
			if (addSource == null)
				return;
			int pos = addSource.indexOf('^');
			int start = appendTo.length();
			// Source offsets of removed markers in increasing order; both link loops walk it with
			// one shared index.
			List<Integer> addPositions = new ArrayList<Integer>();
			if (pos >= 0) {
				appendTo.append(addSource.substring(0, pos));
				while (true) {
					int next;
					int off;
					int ribbonStart;
					addPositions.add(pos);
					ribbonStart = ++pos;
					for (off = ribbonStart; off < addSource.length()
							&& chunkBreaks.indexOf(addSource.charAt(off)) < 0; off++)
						;
					if (off >= addSource.length())
						off = -1;
					next = appendTo.length();
					appendTo.append(addSource.substring(pos,
							off <= 0 ? addSource.length() : off));
					appendTo.setSpan(new SuperscriptSpan(), next,
							appendTo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					appendTo.setSpan(new RelativeSizeSpan(0.75F), next,
							appendTo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (off < 0)
						break;
					pos = addSource.indexOf('^', off + 1);
					appendTo.append(addSource.substring(off,
							pos <= 0 ? addSource.length() : pos));
					if (pos <= 0)
						break;
				}
			} else {
				appendTo.append(addSource);
			}
			// Without links the call only adds text and superscript spans.
			if (addLinks == null)
				return;
			// link offsets refer to the source text, so the removed '^' markers are skipped
			for (int i = 0; i < addLinks.size(); i++) {
				String href;
				int begin;
				int opos;
				int nxt;
				int markerIndex;
				int linkEnd;
				// The walk restarts from the first marker for every link, so links may come in any
				// order.
				if (addPositions.size() > 0)
					opos = ((Integer) addPositions.get(0)).intValue();
				else
					opos = -1;
				// Each SortKey is read as: position, the link's first source offset; start, its
				// length in source characters; end, the value appended to the link.
				LegalReferences.SortKey page = (LegalReferences.SortKey) addLinks
						.get(i);
				nxt = page.position;
				markerIndex = 0;
				// Moves the link start left by one for each marker before page.position, giving
				// its offset in the appended text; the loop leaves markerIndex on the first marker
				// at or after the start.
				do {
					if (opos < 0 || page.position <= opos)
						break;
					nxt--;
					markerIndex++;
					if (markerIndex < addPositions.size())
						opos = addPositions.get(markerIndex).intValue();
					else
						opos = -1;
				} while (true);
				// The link end is page.start past the shifted start. It is pulled back by one for
				// each further '^' inside the link. Both loops compare source offsets.
				for (linkEnd = page.start + nxt; opos >= 0 && page.position + page.start > opos;) {
					linkEnd--;
					markerIndex++;
					if (markerIndex < addPositions.size())
						opos = addPositions.get(markerIndex).intValue();
					else
						opos = -1;
				}

				// Worked example: source "a^1 b c" has one '^' at 1. A link with position 6 and
				// start 1 gives nxt 5 and linkEnd 6. With start 0 this spans output [5,6), the "c" of
				// "a1 b c".
				begin = linkEnd + start;
				// Despite the names, begin holds the span end and opos the span start, both
				// shifted by start; page.end becomes the vd parameter of the link.
				opos = nxt + start;
				href = "ro.belvino.leg://view/?vd=";
				href += page.end;

				// Second example: in source "ab^c d", a link with position 0 and start 5 contains
				// the marker, so linkEnd drops from 5 to 4 and the span covers "abc " of the
				// output.
				appendTo.setSpan(new URLSpan(href), opos, begin, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		/**
		 * Appends a plain-text reading of every descendant of item. Each child gets its section
		 * name, expanded long title and short title, each closed by ". ", and a child with content
		 * is followed by its own children and a closing "Sfârșit" part. The handle is read until
		 * getSection returns null and then released; indent only grows with depth and has no other
		 * effect here.
		 */
		private void appendNotes(LegalReferences.Section item,
				SpannableStringBuilder builder,
				LegalReferences.LoaderProvider provider, byte indent) {
			byte labelType;
			LegalReferences.Handle fetch;
			fetch = item.openHandle(provider);
			while (true) {
				LegalReferences.Section fetchedSection = fetch.getSection();
				if (fetchedSection == null)
					break;
				labelType = (byte) fetchedSection.getDepth();
				if (LegalReferences.ReferenceLabels.getSectionName(labelType) != null) {
					builder.append(LegalReferences.ReferenceLabels
							.getSectionName(labelType));

					builder.append(" ");
				}
				// A depth-33 child without a long title is read as " unic", both here and in the
				// closing part, so opening and closing match.
				if (fetchedSection.getLongTitle() != null)
					builder.append(expandAbbreviations(fetchedSection
							.getLongTitle()));
				else if (labelType == 33)
					builder.append(" unic");
				builder.append(". ");
				if (fetchedSection.getShortTitle() != null)
					builder.append(expandAbbreviations(fetchedSection
							.getShortTitle()));
				builder.append(". ");
				// Leaves stop here, so only sections with content get a closing part.
				if (!fetchedSection.hasContent()) {
					continue;
				}
				appendNotes(fetchedSection, builder, provider, (byte) (indent+1));
				if (LegalReferences.ReferenceLabels.getSectionName(labelType) != null) {
					builder.append(" Sfârșit ");
					builder.append(LegalReferences.ReferenceLabels.getSectionName(labelType));
				}
				if (fetchedSection.getLongTitle() != null)
					builder.append(expandAbbreviations(fetchedSection
							.getLongTitle()));
				else if (labelType == 33)
					builder.append(" unic");
				builder.append(". ");
			}
			fetch.release();
		}

		/**
		 * Formats the children of appendItem at the given indent and pushes finished text into
		 * content as blocks. Runs of depth-38 children become monospaced blocks: the text before a
		 * run is flushed as normal text when the run starts, and the run is flushed with a
		 * monospace span when another type follows or the children end. Children of quote items
		 * (43, 46) sit between colored quote marks at the same indent; other children with content
		 * recurse one level deeper.
		 */
		private void appendNotesToSink(LegalReferences.Section appendItem,
				SpannableStringBuilder builder,
				LegalReferences.LoaderProvider provider, byte indent,
				ArticleWidgets.ArticleTextView content) {
			int itemIndex;
			itemIndex = 0;
			// Type of the previous sibling at this level, 0 before the first; it drives the
			// monospace flushing and appendEntry's separator choice.
			byte itemType = 0;
			LegalReferences.Handle fetch = appendItem.openHandle(provider);
			while (true) {
				LegalReferences.Section fetchedSection = fetch.getSection();
				if (fetchedSection == null)
					break;
				byte fetchedType = 0;
				fetchedType = (byte) fetchedSection.getDepth();
				// Entering a 38 run: earlier text is flushed so the later monospace span does not
				// cover it.
				if (38 == fetchedType) {
					if (itemType != 38 && content != null
							&& builder.length() > 0) {
						content.addSpannedText(builder, false);
						builder.clear();
					}
				} else if (itemType == 38) {
					builder.setSpan(new TypefaceSpan("monospace"), 0,
							builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (content != null)
						content.addSpannedText(builder, true);
					builder.clear();
				}
				// A line break goes before every sibling after the first and before every 38 line;
				// the first child gets one only when indent is above 0 and the parent is not a
				// quote item, so a quotation's first line runs on right after its opening mark.
				if (builder.length() > 0
					&& (itemIndex > 0
						|| 38 == fetchedType
						|| indent > 0
							&& appendItem.getDepth() != 43
							&& appendItem.getDepth() != 46))
					builder.append("\n");
				// Writes indent + 1 pairs of spaces, so indent 0 gives two spaces and indent 2
				// gives six; the first non-38 child of a quote item gets none.
				if (itemIndex > 0
					|| 38 == fetchedType
					|| appendItem.getDepth() != 43
						&& appendItem.getDepth() != 46)
					for (int j = indent; j >= 0; j--)
						builder.append("  ");

				itemIndex++;
				switch (fetchedType) {
				// Depth-38 text goes in as is, with no superscript or link processing.
				case 38:
					builder.append(fetchedSection.getShortTitle());
					break;
				case 43:
				case 46:
					// The optional short title sits on its own line, above the opening mark.
					if (fetchedSection.getShortTitle() != null) {
						appendSuperscripts(builder,
							fetchedSection.getShortTitle(), null);
						builder.append("\n");
						for (int j = indent; j >= 0; j--)
							builder.append("  ");
					}
					int from;
					int to;
					from = builder.length();
					builder.append(43 == fetchedType ? "“" : "«");
					to = builder.length();
					// Depth 43 uses color entry 10 and depth 46 entry 13, for both the opening and
					// the closing mark.
					builder.setSpan(new ForegroundColorSpan(itemColors[fetchedType
							- 33]), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Children of a quote keep its indent, unlike other sections, which is why the
					// recursion below skips 43 and 46.
					if (fetchedSection.hasContent())
						appendNotesToSink(fetchedSection,
							builder, provider, indent, content);
					from = builder.length();
					builder.append(43 == fetchedType ? "”" : "»");
					to = builder.length();
					builder.setSpan(new ForegroundColorSpan(itemColors[fetchedType
							- 33]), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				default:
					// appendEntry gets the previous sibling's type so depth 45 can decide whether
					// to draw its separator.
					appendEntry(builder, fetchedSection, itemType, indent);
					break;
				}
				if (fetchedSection.hasContent() && 43 != fetchedType
						&& 46 != fetchedType)
					appendNotesToSink(fetchedSection,
						builder, provider, (byte) (indent + 1), content);
				itemType = fetchedType;
			}
			// A 38 run that ends the children is flushed here, since no later sibling will trigger
			// it.
			if (itemType == 38) {
				builder.setSpan(new TypefaceSpan("monospace"), 0,
						builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				content.addSpannedText(builder, true);
				builder.clear();
			}
			fetch.release();
		}

		private static String expandAbbreviations(String title) {
			return title.equals("I") ? "întâi" :
			title.equals("II") ? "doi" :
			title.equals("III") ? "trei" :
			title.equals("IV") ? "patru" :
			title.equals("V") ? "cinci" :
			title.equals("VI") ? "șase" :
			title.equals("VII") ? "șapte" :
			title.equals("VIII") ? "opt" :
			title.equals("IX") ? "nouă" :
			title.equals("X") ? "zece" :
			title.equals("XI") ? "unsprezece" :
			title.equals("XII") ? "doisprezece" :
			title.replace("I,", "întâi,").replace("alin.", "alineatul ").replace("lit.", "litera ")
				.replace("L.", "legea ").replace("^", ", indice ");
		}

		/**
		 * Builds a ListView for the document source in store; any exception while making the
		 * adapter gives null instead of a list. The new adapter becomes treeAdapter, replacing the
		 * one removeSectionsFrom would stop.
		 */
		public final ListView createListView(final long source,
				final DocumentStore store, final boolean bar,
				final DocumentViewFragment fragment) {
			final ArticleListAdapter adapter;
			final ListView listView;
			try {
				adapter = new ArticleListAdapter(store, source, bar, fragment, flipper.getContext());
			} catch (Exception e) {
				return null;
			}
			treeAdapter = adapter;
			listView = new ListView(flipper.getContext());
			listView.setDivider(listView.getContext().getResources().getDrawable(android.R.color.transparent));
			// The adapter is set on the list only inside onLoaded, after it reports its data.
			adapter.listener = new ArticleListAdapter.LoadListener() {
				public final void onLoaded() {
					listView.setAdapter(adapter);
				}
			};
			// Loading starts only when the adapter is not yet done, from one before its first
			// index.
			if (!adapter.loadingDone)
				adapter.prefetch(adapter.firstIndex - 1, 0, false);
			listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
				public final void onItemClick(AdapterView<?> adapterview,
						View view, int position, long id) {
					fragment.onItemClick(adapterview, view, position, id);
				}
			});
			// Returning true consumes the long press, so the same touch does not also produce an
			// item click.
			listView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
				public final boolean onItemLongClick(
						AdapterView<?> adapterview, View view, int position, long id) {
					fragment.showPageMenu(id, false);
					return true;
				}
			});
			return listView;
		}

		/**
		 * Creates the flipper, toolbar and article panel and adds the toolbar and then the flipper
		 * to container; the article panel is not added to container here. Touches on the article's
		 * scroll view go to onTouchListener.
		 */
		public ArticlePager(ViewGroup container, Context context,
				Callbacks.IntListener intListener, LegalReferences.Indexed indexed,
				android.view.View.OnTouchListener onTouchListener,
				HyphenCache hyphens) {
			itemColors = (new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0 });
			sections = new ArrayList<ArticleWidgets.DocumentTreeView>();
			hasExtraView = false;
			hasPending = false;
			treeAdapter = null;
			pendingView = null;
			pendingIndex = -1;
			flipper = new ViewFlipper(context);
			toolbar = new ArticleWidgets.ToolbarPanel(context, intListener, indexed);
			articlePanel = new ArticleWidgets.ArticleScrollPanel(context, hyphens);
			articlePanel.scroll
					.setOnTouchListener(onTouchListener);
			// The toolbar goes above the flipper: full width with wrapped height, while the flipper
			// fills both ways.
			container.addView(toolbar.root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			container.addView(flipper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// artItemColors names an integer-array resource; the TypedArray is recycled once its
			// id is read.
			TypedArray theme = context.obtainStyledAttributes(new int[] { R.attr.artItemColors });
			itemColors = context.getResources().getIntArray(
					theme.getResourceId(0, 0));
			theme.recycle();
		}

		/**
		 * Removes the last flipper child only while hasExtraView is set, so repeated calls remove
		 * at most one view.
		 */
		final void removeExtraView() {
			if (hasExtraView) {
				flipper.removeViewAt(flipper.getChildCount() - 1);
				hasExtraView = false;
			}
		}

		/**
		 * Appends one section line chosen by depth. Most depths start with a label built from the
		 * long title and colored with itemColors[depth - 33], followed by the decoded short title
		 * carrying the links from getChildren(). Where the label ends in a space, the color span
		 * stops one character early so the space stays uncolored. Unlisted depths get an uncolored
		 * abbreviation prefix and long title.
		 */
		final void appendEntry(SpannableStringBuilder builder,
				LegalReferences.Section item, byte itemType, byte indent) {

			List<LegalReferences.SortKey> sortList = item.getChildren();
			String source = item.getShortTitle();
			switch (item.getDepth()) {
			default:
				if (item.getLongTitle() != null) {
					if (LegalReferences.ReferenceLabels.getAbbreviation(item.getDepth()) != null) {
						builder.append(LegalReferences.ReferenceLabels.getAbbreviation(item.getDepth()));
						builder.append(" ");
					}
					appendSuperscripts(builder, item.getLongTitle(), null);
					builder.append(" ");
				}
				if (item.getShortTitle() != null)
					appendSuperscripts(builder, StringDecoder.decode(source), sortList);
				break;

			// Depth 33 puts a long title in parentheses when there is one; the body follows even
			// without a label.
			case 33: // '!'
				if (item.getLongTitle() != null) {
					int from = builder.length();
					builder.append("(");
					appendSuperscripts(builder, item.getLongTitle(), null);
					builder.append(") ");
					int to = builder.length();
					builder.setSpan(new ForegroundColorSpan(itemColors[item.getDepth() - 33]),
						from, to - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				appendSuperscripts(builder, StringDecoder.decode(source),
					sortList);
				break;

			// With a null long title, appendSuperscripts adds nothing, so only ". " is written and
			// only its dot is colored.
			case 34: // '"'
				int from = builder.length();
				appendSuperscripts(builder, item.getLongTitle(), null);
				builder.append(". ");
				int to = builder.length();
				builder.setSpan(new ForegroundColorSpan(itemColors[item.getDepth() - 33]),
					from, to - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendSuperscripts(builder, StringDecoder.decode(source),
					sortList);
				break;

			// Depths 42 and 40 format alike: label, ". ", then the body only when there is a short
			// title.
			case 42:
				from = builder.length();
				appendSuperscripts(builder, StringDecoder.decode(item.getLongTitle()), null);
				builder.append(". ");
				to = builder.length();
				builder.setSpan(new ForegroundColorSpan(itemColors[item.getDepth() - 33]),
					from, to - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (item.getShortTitle() != null)
					appendSuperscripts(builder, StringDecoder.decode(source),
						sortList);
				break;

			case 40:
				from = builder.length();
				appendSuperscripts(builder, StringDecoder.decode(item.getLongTitle()), null);
				builder.append(". ");
				to = builder.length();
				builder.setSpan(new ForegroundColorSpan(itemColors[item.getDepth() - 33]),
					from, to - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (item.getShortTitle() != null)
					appendSuperscripts(builder, StringDecoder.decode(source),
						sortList);
				break;

			// Depth 36 wraps the label in parentheses and always appends the body.
			case 36: // '$'
				from = builder.length();
				builder.append("(");
				appendSuperscripts(builder, StringDecoder.decode(item.getLongTitle()), null);
				builder.append(") ");
				to = builder.length();
				builder.setSpan(new ForegroundColorSpan(itemColors[item.getDepth() - 33]),
					from, to - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendSuperscripts(builder, StringDecoder.decode(source),
					sortList);
				break;

			// Depths 41 and 35 close the label with ") " without an opening one; 41 checks for a
			// short title, while 35 appends the body without that check.
			case 41:
				from = builder.length();
				appendSuperscripts(builder, StringDecoder.decode(item.getLongTitle()), null);
				builder.append(") ");
				to = builder.length();
				builder.setSpan(new ForegroundColorSpan(itemColors[item.getDepth() - 33]),
					from, to - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (item.getShortTitle() != null)
					appendSuperscripts(builder, StringDecoder.decode(source),
						sortList);
				break;

			case 35: // '#'
				from = builder.length();
				appendSuperscripts(builder, StringDecoder.decode(item.getLongTitle()), null);
				builder.append(") ");
				to = builder.length();
				builder.setSpan(new ForegroundColorSpan(itemColors[item.getDepth() - 33]),
					from, to - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendSuperscripts(builder, StringDecoder.decode(source),
					sortList);
				break;

			// Depth 39 has no label at all.
			case 39:
				appendSuperscripts(builder, StringDecoder.decode(source),
					sortList);
				break;

			// Depth 37 is a dash bullet; the color span covers only the dash.
			case 37: // '%'
				from = builder.length();
				builder.append("– ");
				to = builder.length();
				builder.setSpan(new ForegroundColorSpan(itemColors[item.getDepth() - 33]),
					from, to - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				appendSuperscripts(builder, StringDecoder.decode(source),
					sortList);
				break;

			// Depth 44 colors "ART. " and the long title up to its last character and puts the
			// body on the next line at the current indent. Without a long title, the short title
			// alone is shown in the label color and its links are not applied.
			case 44:
				from = builder.length();
				if (item.getLongTitle() != null) {
					builder.append("ART. ");
					appendSuperscripts(builder, StringDecoder.decode(item.getLongTitle()), null);
					to = builder.length();
					builder.setSpan(new ForegroundColorSpan(itemColors[item.getDepth() - 33]),
						from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (item.getShortTitle() != null) {
						builder.append("\n");
						for (int j = indent; j >= 0; j--)
							builder.append("  ");

						appendSuperscripts(builder, StringDecoder.decode(source),
							sortList);
					}
				} else if (item.getShortTitle() != null) {
					appendSuperscripts(builder, StringDecoder.decode(item.getShortTitle()), null);
					to = builder.length();
					builder.setSpan(new ForegroundColorSpan(itemColors[item.getDepth() - 33]),
						from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					return;
				}
				break;

			// Depth 45 draws a separator only when the previous sibling was not 45, so consecutive
			// 45 entries share one line; its label color span includes the trailing space.
			case 45:
				from = builder.length();
				if (itemType != 45) {
					builder.append("_______\n");
					for (int j = indent; j >= 0; j--)
						builder.append("  ");

				}
				if (item.getLongTitle() != null) {
					from = builder.length();
					appendSuperscripts(builder, StringDecoder.decode(item.getLongTitle()), null);
					builder.append(") ");
					to = builder.length();
					builder.setSpan(new ForegroundColorSpan(itemColors[item.getDepth() - 33]),
						from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (item.getShortTitle() != null)
					appendSuperscripts(builder, StringDecoder.decode(source),
						sortList);
				break;
			}
		}

		/**
		 * Builds the plain-text reading of item itself, in the same form appendNotes uses for
		 * children, then appends all of its descendants.
		 */
		public final void appendItem(LegalReferences.Section item,
				SpannableStringBuilder builder,
				LegalReferences.LoaderProvider provider) {
			byte labelType;
			labelType = (byte) item.getDepth();
			if (LegalReferences.ReferenceLabels.getSectionName(labelType) != null) {
				builder.append(LegalReferences.ReferenceLabels
						.getSectionName(labelType));
				builder.append(" ");
			}

			if (item.getLongTitle() != null)
				builder.append(expandAbbreviations(item.getLongTitle()));
			builder.append(". ");
			if (item.getShortTitle() != null)
				builder.append(expandAbbreviations(item.getShortTitle()));
			builder.append(". ");
			appendNotes(item, builder, provider, (byte) 0);
		}

		/**
		 * Renders sectionItem and its descendants into content. A depth-32 item shows only its
		 * children, at indent 0; any other item first gets its own entry after two spaces, and its
		 * children start at indent 1. Text left over is flushed as a normal block, so with content
		 * given the builder ends up empty.
		 */
		public final void appendItemToSink(LegalReferences.Section sectionItem,
				SpannableStringBuilder builder,
				LegalReferences.LoaderProvider provider,
				ArticleWidgets.ArticleTextView content) {
			byte depth;
			depth = 0;
			if (32 != sectionItem.getDepth()) {
				depth++;
				builder.append("  ");
				appendEntry(builder, sectionItem, (byte) 0, (byte) 0);
			}
			appendNotesToSink(sectionItem, builder, provider,
				depth, content);
			if (content != null && builder.length() > 0) {
				content.addSpannedText(builder, false);
				builder.clear();
			}
		}

		/**
		 * Shows page position in the flipper, updates the spinner and moves the selected highlight
		 * between toolbar entries. The header entry gets no spinner and is not cast to TextView,
		 * because addSectionItem inflates a different layout for it. position must already have an
		 * id in sectionIds from addSectionItem.
		 */
		@Override
		public final void onPositionChanged(int position) {
			flipper.setDisplayedChild(position);
			ArticleWidgets.ToolbarPanel panel = this.toolbar;
			if (position == panel.headerPosition) {
				panel.viewModeSpinner.setVisibility(View.GONE);
			} else {
				panel.viewModeSpinner.setVisibility(View.VISIBLE);

				// The listener is detached while the selection is set so this programmatic change
				// does not fire onModeSelected. The saved offset is restored only on selectedIndex;
				// other pages reset to 0.
				AdapterView.OnItemSelectedListener listener = panel.viewModeSpinner.getOnItemSelectedListener();
				panel.viewModeSpinner.setOnItemSelectedListener(null);
				panel.viewModeSpinner.setSelection(position == panel.selectedIndex ? panel.selectedOffset : 0, true);
				panel.viewModeSpinner.setOnItemSelectedListener(listener);
			}
			// Highlights only change when the position really changes; the previous entry is found
			// through currentSection, which is -1 before the first change.
			if (position != panel.currentSection) {
				if (position != panel.headerPosition) {
					((TextView) panel.contentLayout.getChildAt(position)).setSelected(true);
				}
				if ((panel.currentSection >= 0) && (panel.currentSection != panel.headerPosition)) {
					TextView tagName = (TextView) panel.contentLayout.getChildAt(panel.currentSection);
					if (tagName != null) {
						tagName.setSelected(false);
					}
				}
				panel.currentSection = position;
				// sectionIds keys are the position cast to byte, matching how addSectionItem
				// stores them.
				panel.currentId = ((Long) panel.sectionIds.get(Byte.valueOf((byte) position))).longValue();
			}
		}

		/**
		 * Swaps pendingView back in at pendingIndex: the child now there must be a ListView, and
		 * its adapter is detached before removal. pendingIndex stays set afterwards; nothing
		 * happens while no view is pending.
		 */
		public final void restorePendingView() {
			if (pendingIndex == -1)
				return;
			if (pendingView != null) {
				((ListView) flipper.getChildAt(pendingIndex)).setAdapter(null);
				flipper.removeViewAt(pendingIndex);
				flipper.addView(pendingView, pendingIndex);
				pendingView = null;
			}
		}

		/**
		 * Drops every page, toolbar entry and tree view from position on, clearing each tree view
		 * first so its cursors are closed. The pending state and treeAdapter are discarded only
		 * when the pending index lies in the removed range.
		 */
		public final void removeSectionsFrom(int position) {
			toolbar.truncate(position);
			hasPending = false;
			// Removing at the same index shifts later entries down, so the loop ends once the list
			// is position long.
			while (position < sections.size())  {
				sections.get(position).clearAll();
				sections.remove(position);
			}
			flipper.removeViews(position, flipper.getChildCount() - position);
			hasExtraView = false;
			if (pendingIndex >= position) {
				pendingIndex = -1;
				pendingView = null;
				if (treeAdapter != null) {
					treeAdapter.stop();
					treeAdapter = null;
				}
			}
		}

	}

	/**
	 * Groups the widget classes the pager uses; it holds no state itself.
	 */
	public static final class ArticleWidgets {


		/**
		 * A ScrollView inflated from article_view that holds one ArticleTextView container, so the
		 * stacked text blocks scroll vertically together.
		 */
		static final class ArticleScrollPanel {
			ScrollView scroll;
			ArticleWidgets.ArticleTextView textPanel;

			public ArticleScrollPanel(Context context, HyphenCache hyphens) {
				scroll = (ScrollView) LayoutInflater.from(context)
						.inflate(R.layout.article_view, null);
				textPanel = new ArticleWidgets.ArticleTextView(context, hyphens);
				scroll.addView(textPanel.container);
			}
		}

		/**
		 * A vertical stack of text blocks, where each addSpannedText call adds one child to
		 * container. It also listens to touches on its hyphenated blocks, so links in them respond
		 * to taps.
		 */
		public static final class ArticleTextView implements
				android.view.View.OnTouchListener {
			LinearLayout container;
			private HyphenCache hyphenizer;

			public ArticleTextView(Context context, HyphenCache hyphens) {
				container = (LinearLayout) ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.articleviewlayout,
						null);
				hyphenizer = hyphens;
			}

			/**
			 * Monospaced text goes into a plain TextView inside a HorizontalScrollView so wide
			 * lines scroll sideways; that view gets no touch listener, so onTouch never sees links
			 * in it. Other text goes into a HyphenatedTextView using the shared hyphen cache.
			 */
			public final void addSpannedText(Spanned text, boolean monospaced) {
				Context context = container.getContext();
				View root;
				if (monospaced) {
					HorizontalScrollView scroll = new HorizontalScrollView(
							context);
					root = scroll;
					TextView label = new TextView(context);
					label.setText(text);
					scroll.addView(label);
				} else {
					HyphenatedTextView htext = new HyphenatedTextView(context);
					root = htext;
					htext.setHyphenizer(hyphenizer);
					htext.setUnhyphenedText(text);
					htext.setOnTouchListener(this);
				}
				container.addView(root);
			}

			/**
			 * Maps the touch point to a character offset and looks for a URLSpan there; padding is
			 * subtracted and scroll added so the point matches the text layout. Over a link, both
			 * ACTION_DOWN and ACTION_UP are consumed so the view keeps the gesture, and only
			 * ACTION_UP opens the link. Other events, and touches off links, return false.
			 */
			public final boolean onTouch(View v, MotionEvent event) {
				TextView view = (TextView) v;
				Spanned buffer = (Spanned) view.getText();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					int sx = (int) event.getX();
					int sy = (int) event.getY();
					int x = sx - view.getTotalPaddingLeft();
					int y = sy - view.getTotalPaddingTop();
					x += view.getScrollX();
					y += view.getScrollY();
					Layout layout = view.getLayout();
					int line = layout.getLineForVertical(y);
					int off = layout.getOffsetForHorizontal(line, x);
					URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
					if (links.length != 0) {
						// Only the first span found is opened when several cover the offset.
						if (event.getAction() == MotionEvent.ACTION_UP && links.length != 0)
							links[0].onClick(view);
						return true;
					}
					break;
				}
				return false;
			}
		}

		/**
		 * Shows a section's parts in an ExpandableListView. It keeps the child cursors it opened
		 * (groupCursors) and the article views it built (childCache) until clearAll or the next
		 * setGroupSource. headerViews holds group rows whose clicks are left to the list's default
		 * handling instead of the resolver.
		 */
		static final class DocumentTreeView {
			Set<View> headerViews;
			final ExpandableListView listView;
			LegalReferences.Resolver listener;
			Map<Long, ArticleWidgets.ArticleTextView> childCache;
			Map<Long, LegalReferences.ItemView> groupCursors;

			public DocumentTreeView(Context context, LegalReferences.Resolver resolver) {
				headerViews = new HashSet<View>();
				childCache = new HashMap<Long, ArticleWidgets.ArticleTextView>();
				groupCursors = new HashMap<Long, LegalReferences.ItemView>();
				listView = new ExpandableListView(context);
				listener = resolver;
				listView.setGroupIndicator(listView.getContext().getResources()
						.getDrawable(
								android.R.color.transparent));
				listView.setItemsCanFocus(true);
				listView.setOnChildClickListener(new android.widget.ExpandableListView.OnChildClickListener() {
					public final boolean onChildClick(
							ExpandableListView exlistview, View view,
							int groupPosition, int childPosition, long id) {
						return listener.onChildClicked(id);
					}
				});
				listView.setOnGroupClickListener(new android.widget.ExpandableListView.OnGroupClickListener() {
					public final boolean onGroupClick(
							ExpandableListView exlistview, View view,
							int groupPosition, long id) {
						// Returning false lets the list expand or collapse a header row by itself.
						if (!headerViews.contains(view))
							return listener.onGroupClicked(id);
						else
							return false;
					}
				});
				listView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
					public final boolean onItemLongClick(
							AdapterView<?> adapterview, View view, int position,
							long id) {
						// Ids here are the list's combined ids: a group id has the top bit clear
						// and the group id in the upper 32 bits, which the shift recovers; a child
						// id has the top bit set and the child id in the lower 32 bits, which the
						// int cast keeps.
						if ((0x8000000000000000L & id) == 0L)
							id >>= 32;
						listener.onItemLongClicked((int) id);
						return true;
					}
				});
			}

			/**
			 * Detaches the adapter before closing the child cursors, then empties all three
			 * collections; cursors already closed are skipped.
			 */
			public final void clearAll() {
				listView.setAdapter((ExpandableListAdapter) null);
				LegalReferences.ItemView it;
				for (Iterator<LegalReferences.ItemView> items = groupCursors.values().iterator(); items.hasNext(); ) {
					it = items.next();
					Cursor cursor = it.getCursor();
					if (!cursor.isClosed())
						cursor.close();
				}
				groupCursors.clear();
				childCache.clear();
				headerViews.clear();
			}

			/**
			 * Installs a cursor tree adapter whose groups come from browseItem's cursor.
			 */
			public final void setGroupSource(final LegalReferences.ItemView browseItem) {
				// Child cursors come in two kinds, told apart by the RowTag stored in tags under
				// each cursor: kind 1 wraps a row cursor for groups at depth 32 or more, whose
				// children are article text, and kind 2 wraps a child ItemView whose rows are
				// sub-parts. newChildView and bindChildView look that tag up, so each cursor
				// returned by getChildrenCursor must already be tagged.
				class TreeCursorAdapter extends CursorTreeAdapter {

					/**
					 * Children of deep groups get type 0 and all others type 1, so the list
					 * recycles a child view only for rows of the same kind; this matches
					 * getChildTypeCount.
					 */
					public final int getChildType(int i, int j) {
						if (deepGroups.contains(Integer.valueOf(i)))
							return 0;
						return 1;
					}

					private Map<Cursor, RowTag> tags;
					/**
					 * Row cursors of deep groups keyed by browseItem id; they live in the adapter,
					 * not in groupCursors.
					 */
					private Map<Long, LegalReferences.RowCursor> rowCursors;
					/**
					 * Group cursor positions whose children are article rows.
					 */
					private Set<Integer> deepGroups;

					/**
					 * Stores the row's first column as the view tag, then fills the view according
					 * to the cursor's tag kind.
					 */
					protected final void bindChildView(View view, Context context, Cursor cursor, boolean flag) {
						RowTag tag = tags.get(cursor);
						view.setTag(Long.valueOf(cursor.getLong(0)));

						// Kind 1: the ArticleTextView for the row cursor's id is built once,
						// resolved and attached through the listener, and reused from childCache
						// on later binds.
						if (tag.kind == 1) {
							long childId = ((LegalReferences.RowCursor) tag.value).id;
							ArticleTextView child;
							if (childCache.containsKey(childId)) {
								child = childCache.get(childId);
							} else {
								child = new ArticleTextView(context, listener.getHyphenCache());
								LegalReferences.SectionItem subsection = listener.resolve(
								        childId,
								        (short) ((LegalReferences.RowCursor) tag.value).position);
								listener.attach(subsection, child);
								childCache.put(childId, child);
							}

							// A view can have only one parent, so the cached container is taken
							// out of whichever row held it before being added here.
							ViewGroup vg = (ViewGroup) view;
							vg.removeAllViews();
							if (child.container.getParent() != null)
								((ViewGroup) child.container.getParent()).removeAllViews();
							vg.addView(child.container);
							return;
						}
						// Kind 2 rows show the short title, prefixed by the depth's article name
						// when there is one, as the main line and the long title as the second
						// line; with no short title the long title becomes the main line and the
						// second line is hidden. At depth 32 or more the second line is kept only
						// for depth 32, so depth 40 with both titles shows just the main line.
						if (tag.kind == 2) {

							LegalReferences.ItemMeta meta = ((LegalReferences.ItemView) tag.value).getMeta();

							String summary = meta.getLongTitle();
							String subtitle = meta.getShortTitle();
							String sourceText = subtitle;
							if (sourceText == null) {
								sourceText = summary;
								summary = null;
							} else {
								String labelPrefix = LegalReferences.ReferenceLabels.getArticleName(meta.getDepth());
								if (labelPrefix != null)
									sourceText = labelPrefix + " " + sourceText;

							}
							if (meta.getDepth() >= 32) {
								((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.articol_gen);
								if (meta.getDepth() != 32)
									summary = null;
							} else {
								((ImageView) view.findViewById(R.id.imageView1)).setImageResource(R.drawable.open_binder);
							}
							((TextView) view.findViewById(R.id.textView1)).setText(ArticlePager.buildSuperscripts(StringDecoder
									.decode(sourceText)));
							TextView secondary = (TextView) view.findViewById(R.id.textView2);
							if (summary != null) {
								secondary.setText(ArticlePager.buildSuperscripts(StringDecoder
										.decode(summary)));
								secondary.setVisibility(View.VISIBLE);
							} else {
								secondary.setVisibility(View.GONE);
								secondary.setText(null);
							}
						}
					}

					/**
					 * Fills the group row from browseItem's meta with the same title rules as
					 * kind-2 children; flag is the expanded state and picks the open or closed
					 * icon. The row is removed from headerViews and re-added on each bind because
					 * recycled rows may have belonged to another group.
					 */
					protected final void bindGroupView(View view, Context context, Cursor cursor, boolean flag) {
						view.setTag(Long.valueOf(cursor.getLong(0)));
						LegalReferences.ItemMeta meta = browseItem.getMeta();

						String summary = meta.getLongTitle();
						String subtitle = meta.getShortTitle();
						String sourceText = subtitle;
						if (sourceText == null) {
							sourceText = summary;
							summary = null;
						} else {
							String labelPrefix = LegalReferences.ReferenceLabels.getArticleName(meta.getDepth());
							if (labelPrefix != null)
								sourceText = labelPrefix + " " + sourceText;

						}
						if (meta.getDepth() >= 32) {
							((ImageView) view.findViewById(R.id.imageView1)).setImageResource(flag ? R.drawable.articol_gen : R.drawable.articol_collapsed);
							if (meta.getDepth() != 32)
								summary = null;
						} else {
							((ImageView) view.findViewById(R.id.imageView1)).setImageResource(flag ? R.drawable.red_open_book : R.drawable.closed_red_book);
						}
						((TextView) view.findViewById(R.id.textView1)).setText(ArticlePager.buildSuperscripts(StringDecoder
								.decode(sourceText)));
						TextView secondary = (TextView) view.findViewById(R.id.textView2);

						if (summary != null) {
							secondary.setText(ArticlePager.buildSuperscripts(StringDecoder
									.decode(summary)));
							secondary.setVisibility(View.VISIBLE);
						} else {
							secondary.setVisibility(View.GONE);
							secondary.setText(null);
						}
						headerViews.remove(view);
						if (browseItem.hasChildren() || meta.getDepth() >= 32)
							headerViews.add(view);
					}

					public final int getChildTypeCount() {
						return 2;
					}

					/**
					 * Returns the cached child cursor for browseItem's id, dropping and reopening
					 * it when the cached one is closed, and tags every new cursor with its kind.
					 * Depth 32 or more uses browseItem's row cursor (kind 1) and marks the group
					 * position as deep; lower depths use its child item (kind 2), kept in
					 * groupCursors so clearAll can close it.
					 */
					protected final Cursor getChildrenCursor(Cursor cursor) {
						long id;
						int depth;
						LegalReferences.ItemView childItem;
						LegalReferences.RowCursor cachedRowCursor;
						depth = browseItem.getDepth();
						id = browseItem.getId();
						cachedRowCursor = null;
						if (depth >= 32) {
							deepGroups.add(Integer.valueOf(cursor.getPosition()));
							if (rowCursors.containsKey(Long.valueOf(id))) {
								cachedRowCursor = rowCursors
										.get(Long.valueOf(id));
								if (cachedRowCursor.cursor.isClosed()) {
									tags.remove(cachedRowCursor.cursor);
									cachedRowCursor.cursor = null;
									rowCursors.remove(Long.valueOf(id));
									cachedRowCursor = null;
								}
							}
						} else {
							if (groupCursors.containsKey(Long.valueOf(id))) {
								childItem = groupCursors
										.get(Long.valueOf(id));
								if (childItem.getCursor().isClosed()) {
									tags.remove(childItem.getCursor());
									childItem.close();
									groupCursors.remove(Long.valueOf(id));
									childItem = null;
								}
							} else {
								childItem = null;
							}
							if (childItem == null) {
								childItem = browseItem.getChildItem();
								groupCursors.put(
								        Long.valueOf(browseItem.getId()),
								        childItem);
								tags.put(childItem.getCursor(), new RowTag(2,
								        childItem));
							}
							Cursor itemCursor = childItem.getCursor();
							return itemCursor;
						}
						if (cachedRowCursor == null) {
							cachedRowCursor = browseItem.getRowCursor();
							rowCursors.put(Long.valueOf(id), cachedRowCursor);
							tags.put(cachedRowCursor.cursor, new RowTag(1, cachedRowCursor));
						}
						return cachedRowCursor.cursor;
					}

					/**
					 * kind 1 holds a LegalReferences.RowCursor and kind 2 a
					 * LegalReferences.ItemView; readers cast value by kind.
					 */
					final class RowTag {

						public int kind;
						public Object value;

						public RowTag(int attr, Object obj) {
							this.kind = attr;
							this.value = obj;
						}
					}

					public final boolean isChildSelectable(int groupPosition,
							int childPosition) {
						return true;
					}

					/**
					 * Kind 1 rows get an empty LinearLayout that bindChildView fills with the
					 * article container; kind 2 rows inflate the part list item.
					 */
					protected final View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
						View view = null;
						RowTag tag = tags.get(cursor);
						switch (tag.kind) {
						case 1:

							view = new LinearLayout(DocumentTreeView.this.listView.getContext());
							break;

						case 2:

							view = (LayoutInflater.from(context).inflate(R.layout.list_item_doc_part, parent, false));
							break;
						}
						return view;
					}

					protected final View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
						return(LayoutInflater.from(context).inflate(R.layout.list_item_doc_part, parent, false));
					}

				    /**
				     * Reports false so the list checks each item instead of treating all as
				     * enabled.
				     */
				    public final boolean areAllItemsEnabled() {
						return false;
					}


					TreeCursorAdapter(Cursor cursor,
							Context context) {
						super(cursor, context);
						tags = new HashMap<Cursor, RowTag>();
						rowCursors = new HashMap<Long, LegalReferences.RowCursor>();
						deepGroups = new HashSet<Integer>();
					}
				}

				// clearAll runs before the new adapter is made, so the old adapter is detached and
				// its cursors closed first.
				clearAll();
				TreeCursorAdapter listAdapter = new TreeCursorAdapter(
						browseItem.getCursor(), listView.getContext());
				listView.setAdapter(listAdapter);
			}

		}

		/**
		 * A column of section entries (contentLayout) above an inflated bar holding the view-mode
		 * spinner and a button that folds the entries. Dragging a finger over the entries reports
		 * each entry reached through intListener.onSelected. headerPosition is the index of the
		 * last entry added at depth 32 or more, or -1.
		 */
		final static class ToolbarPanel implements android.view.View.OnClickListener {

			final LinearLayout contentLayout;
			LinearLayout root;
			int headerPosition;
			Spinner viewModeSpinner;
			/**
			 * One entry view per depth, reused when that depth is added again.
			 */
			private final Map<Integer, View> viewsByType;
			private View pressedView;
			int currentSection;
			long currentId;
			/**
			 * Entry index, cast to byte, mapped to section id; onPositionChanged reads it.
			 */
			Map<Byte, Long> sectionIds;
			/**
			 * Page whose spinner selection is restored to selectedOffset; other pages show
			 * selection 0.
			 */
			int selectedIndex;
			int selectedOffset;

		      /**
		       * Removes entries from index to the end and clears headerPosition even when the
		       * header lies before index.
		       */
		      final void truncate(int index)
		      {
		        this.contentLayout.removeViews(index, this.contentLayout.getChildCount() - index);
		        this.headerPosition = -1;
		      }

		      /**
		       * Builds root as a vertical column: contentLayout first, then the inflated
		       * display-mode bar, whose spinner reports to intListener and whose toggle button
		       * calls onClick.
		       */
		      public ToolbarPanel(Context context, final Callbacks.IntListener intListener, final LegalReferences.Indexed indexed)
		      {
		        this.headerPosition = -1;
		        this.viewModeSpinner = null;
		        this.viewsByType = new HashMap<Integer, View>();
		        this.pressedView = null;
		        this.currentSection = -1;
		        this.currentId = 0L;
		        this.sectionIds = new HashMap<Byte, Long>();

		        this.root = new LinearLayout(context);
		        this.root.setOrientation(LinearLayout.VERTICAL);
		        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        this.root.setLayoutParams(rootParams);

		        this.contentLayout = new LinearLayout(context);
		        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
		        this.root.addView(this.contentLayout);

		        LayoutInflater inflater = LayoutInflater.from(this.root.getContext());
		        inflater.inflate(R.layout.toolbar_display_mode, this.root);

		        this.viewModeSpinner = ((Spinner)this.root.findViewById(R.id.spinnerViewMode));
		        ((Button)this.root.findViewById(R.id.btnToggleHeaders)).setOnClickListener(this);

		        ArrayAdapter<CharSequence> modeAdapter = ArrayAdapter.createFromResource(context, R.array.categ__displaymode_array, android.R.layout.simple_spinner_item);
		        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        this.viewModeSpinner.setAdapter(modeAdapter);
		        this.viewModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		        {
		          // Every user choice in the view-mode spinner is reported as onModeSelected with the
		          // chosen index.
		          public final void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		            intListener.onModeSelected(pos);
		          }

		          public final void onNothingSelected(AdapterView<?> parent)
		          {
		          }
		        });
		        // Treats the entry column as one drag surface: the pressed look and the reported
		        // selection follow the finger from entry to entry.
		        this.contentLayout.setOnTouchListener(new View.OnTouchListener()
		        {
		          private int pressedIndex = -1;
		          private int childCount = 0;
		          private Rect hitRect = new Rect();

		          public final boolean onTouch(View v, MotionEvent event) {
		            boolean ret = true;
		            int action = event.getAction();

		            switch (action & MotionEvent.ACTION_MASK)
		            {
		            // ACTION_DOWN falls through into ACTION_MOVE so the first touch point is
		            // hit-tested too; the child count is fixed for the rest of the gesture.
		            case MotionEvent.ACTION_DOWN:
		              // Starting from the index currently shown means touching the entry already
		              // shown reports nothing.
		              this.pressedIndex = indexed.getIndex();
		              this.childCount = ToolbarPanel.this.contentLayout.getChildCount();

		            case MotionEvent.ACTION_MOVE:
		              // Children are tested from last to first and GONE ones are skipped, so
		              // folded entries never match.
		              for (int i = this.childCount - 1; i >= 0; i--) {
		                View child = ToolbarPanel.this.contentLayout.getChildAt(i);
		                if (View.GONE == child.getVisibility()) {
		                  continue;
		                }
		                int x = (int)event.getX();
		                int y = (int)event.getY();
		                child.getHitRect(this.hitRect);
		                if (this.hitRect.contains(x, y)) {
		                  if (child != ToolbarPanel.this.pressedView) {
		                    if (child != null) {
		                      child.setPressed(true);
		                    }
		                    if (ToolbarPanel.this.pressedView != null) {
		                      ToolbarPanel.this.pressedView.setPressed(false);
		                    }
		                    ToolbarPanel.this.pressedView = child;
		                  }
		                  if (i != this.pressedIndex) {
		                    intListener.onSelected(i);
		                    this.pressedIndex = i;
		                  }
		                  break;
		                }
		              }

		              break;
		            case MotionEvent.ACTION_UP:
		              if (ToolbarPanel.this.pressedView != null) {
		                ToolbarPanel.this.pressedView.setPressed(false);
		              }
		              ToolbarPanel.this.pressedView = null;
		            }
		            // Always true, so the layout keeps receiving the whole gesture.
		            return ret;
		          }
		        });
		      }

		      public final void setSelectedState(int i, int offset)
		      {
		        this.selectedIndex = i;
		        this.selectedOffset = offset;
		      }

		      /**
		       * Appends the entry for meta's depth and records its id under the new index. A depth
		       * seen before reuses its cached view, which must have been removed by truncate
		       * first, since a view can have only one parent. Depth 32 or more uses the article
		       * row layout, becomes the header and gets titles by the same rules as tree rows;
		       * lower depths use the section header layout and get no text here.
		       */
		      public final void addSectionItem(Context context, LegalReferences.ItemMeta meta)
		      {
		        View child;
		        int depth = meta.getDepth();
		        if (!this.viewsByType.containsKey(Integer.valueOf(depth)))
		        {
		          if (32 <= depth) {
		            child = LayoutInflater.from(context).inflate(R.layout.list_item, null);
		            ((ImageView)child.findViewById(R.id.imageView1)).setImageResource(R.drawable.articol_gen);
		          } else {
		            child = (TextView)LayoutInflater.from(context).inflate(R.layout.section_header_item, null);
		          }
		          this.viewsByType.put(Integer.valueOf(depth), child);
		          this.contentLayout.addView(child);
		        }
		        else
		        {
		          child = (View) this.viewsByType.get(Integer.valueOf(depth));
		          this.contentLayout.addView(child);
		          child.setVisibility(View.VISIBLE);
		        }
		        if (depth >= 32) {
		          this.headerPosition = (this.contentLayout.getChildCount() - 1);

		          String summary = meta.getLongTitle();
		          String subtitle = meta.getShortTitle();
		          String sourceText = subtitle;
		          if (sourceText == null) {
		            sourceText = summary;
		            summary = null;
		          } else {
		            String labelPrefix = LegalReferences.ReferenceLabels.getArticleName(meta.getDepth());
		            if (labelPrefix != null) {
		              sourceText = labelPrefix + " " + sourceText;
		            }
		          }
		          ((TextView)child.findViewById(R.id.textView1)).setText(ArticlePager.buildSuperscripts(StringDecoder.decode(sourceText)));
		          if ((summary != null) && (depth != 32)) {
		            summary = null;
		          }
		          TextView tv = (TextView)child.findViewById(R.id.textView2);
		          if (summary != null) {
		            tv.setText(ArticlePager.buildSuperscripts(StringDecoder.decode(summary)));
		            tv.setVisibility(View.VISIBLE);
		          } else {
		            tv.setVisibility(View.GONE);
		            tv.setText(null);
		          }
		        }
		        // The third entry added is stored under key 2, the index onPositionChanged later
		        // looks up.
		        this.sectionIds.put(Byte.valueOf((byte)(this.contentLayout.getChildCount() - 1)), Long.valueOf(meta.getId()));
		      }

		      /**
		       * Folds or unfolds the entries before the header, judged by whether entry 0 is
		       * visible; the loop stops at headerPosition, so the header and later entries stay as
		       * they are, and with no header every entry flips. With four entries and the header
		       * at 3, entries 0 to 2 toggle. At least one entry must exist.
		       */
		      public final void onClick(View view)
		      {
		        int cnt = this.contentLayout.getChildCount();
		        boolean visible = this.contentLayout.getChildAt(0).getVisibility() == View.VISIBLE;
		        for (int i = 0; (i < cnt) && (i != this.headerPosition); i++) {
		          this.contentLayout.getChildAt(i).setVisibility(visible ? View.GONE : View.VISIBLE);
		        }
		        ((Button)view).setText(visible ? "..." : "^");
		      }
		}
	}
}
