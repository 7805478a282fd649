/*
 * Turns a sort key string into a FileItem comparator plus a folders-first flag. create strips an
 * optional "NoSeparate" suffix, then picks the comparator from the rest of the key. compareNatural
 * is the shared name ordering, and it breaks ties for the date, size and type comparators. The
 * comparators never look at the folders-first flag; it is only exposed through isFoldersFirst.
 */
package com.velvatra.esfile.fileexplorer.remote;

import java.text.Collator;
import java.util.Comparator;

/**
 * A sort order of file lists, known by its key: NameUp/Down, CollatorNameUp/Down, DateUp/Down,
 * SizeUp/Down, TypeUp/Down, RecursiveDown, Search, SearchPath and None. Keys ending in
 * "NoSeparate" mix folders with files; the others put folders first.
 */
public class FileList {
	private static final String NO_SEPARATE = "NoSeparate";

	private final String key;
	private final Comparator<FileItem> comparator;
	private final boolean foldersFirst;

	/**
	 * Private, so instances come only from create.
	 */
	private FileList(String key, Comparator<FileItem> comparator, boolean foldersFirst) {
		this.key = key;
		this.comparator = comparator;
		this.foldersFirst = foldersFirst;
	}

	/**
	 * An unknown or null key gives NameUp.
	 */
	public static FileList create(String key) {
		if (key == null) {
			key = "NameUp";
		}
		String base = key;
		boolean foldersFirst = true;
		// For example "DateDownNoSeparate" gives base "DateDown" with folders mixed in among
		// files.
		if (base.endsWith(NO_SEPARATE)) {
			base = base.substring(0, base.length() - NO_SEPARATE.length());
			foldersFirst = false;
		}
		Comparator<FileItem> comparator;
		switch (base) {
		case "NameDown":
			comparator = new NameDownComparator();
			break;
		case "CollatorNameUp":
			comparator = new CollatorComparator(false);
			break;
		case "CollatorNameDown":
			comparator = new CollatorComparator(true);
			break;
		case "DateUp":
			comparator = new DateComparator(false);
			break;
		case "DateDown":
			comparator = new DateComparator(true);
			break;
		case "SizeUp":
			comparator = new SizeComparator(false);
			break;
		case "SizeDown":
			comparator = new SizeComparator(true);
			break;
		// Largest first, always mixed, even without the suffix.
		case "RecursiveDown":
			comparator = new SizeComparator(true);
			foldersFirst = false;
			break;
		case "TypeUp":
			comparator = new TypeComparator(false);
			break;
		case "TypeDown":
			comparator = new TypeComparator(true);
			break;
		// Orders by whole path, mixed, as for search results shown with their folders.
		case "SearchPath":
			comparator = new PathComparator();
			foldersFirst = false;
			break;
		case "None":
			comparator = null;
			foldersFirst = false;
			break;
		// "Search" shares NameUp's ordering but keeps its own key.
		case "Search":
		case "NameUp":
			comparator = new NameUpComparator();
			break;
		default:
			// The returned key is reset to "NameUp"; a stripped "NoSeparate" suffix still leaves
			// folders mixed.
			key = "NameUp";
			comparator = new NameUpComparator();
			break;
		}
		return new FileList(key, comparator, foldersFirst);
	}

	public String getKey() {
		return key;
	}

	/** Null for "None": the list keeps its order. */
	public Comparator<FileItem> getComparator() {
		return comparator;
	}

	public boolean isFoldersFirst() {
		return foldersFirst;
	}

	@Override
	public String toString() {
		return key;
	}

	/**
	 * Case-insensitive, with digit runs compared by their value, so "a2" comes before "a10".
	 */
	static int compareNatural(String a, String b) {
		int i = 0, j = 0;
		int la = a.length(), lb = b.length();
		while (i < la && j < lb) {
			char ca = a.charAt(i), cb = b.charAt(j);
			// Digit runs compare by value without being parsed, so runs of any length work.
			if (Character.isDigit(ca) && Character.isDigit(cb)) {
				int si = i, sj = j;
				while (i < la && a.charAt(i) == '0') i++;
				while (j < lb && b.charAt(j) == '0') j++;
				int ni = i, nj = j;
				while (i < la && Character.isDigit(a.charAt(i))) i++;
				while (j < lb && Character.isDigit(b.charAt(j))) j++;
				// After leading zeros are skipped, more significant digits means a larger value;
				// in "a2" vs "a10" the runs have lengths 1 and 2, giving -1.
				int lenA = i - ni, lenB = j - nj;
				if (lenA != lenB) {
					return lenA - lenB;
				}
				int c = a.substring(ni, i).compareTo(b.substring(nj, j));
				if (c != 0) {
					return c;
				}
				// Equal values with different padding: "a01" vs "a1" gives 1, so "a1" comes first.
				int zeros = (ni - si) - (nj - sj);
				if (zeros != 0) {
					return zeros;
				}
			} else {
				// Folds case as String.equalsIgnoreCase does, mapping up then down.
				int c = Character.toLowerCase(Character.toUpperCase(ca))
						- Character.toLowerCase(Character.toUpperCase(cb));
				if (c != 0) {
					return c;
				}
				i++;
				j++;
			}
		}
		// A string with text left over after the common part sorts later: "ab" vs "abc" gives -1.
		// Strings equal ignoring case fall back to the case-sensitive order, so "A" comes before
		// "a".
		int rest = (la - i) - (lb - j);
		return rest != 0 ? rest : a.compareTo(b);
	}

	public static class NameUpComparator implements Comparator<FileItem> {
		@Override
		public int compare(FileItem a, FileItem b) {
			return compareNatural(a.getName(), b.getName());
		}
	}

	public static class NameDownComparator implements Comparator<FileItem> {
		@Override
		public int compare(FileItem a, FileItem b) {
			// Same ordering with the arguments swapped.
			return compareNatural(b.getName(), a.getName());
		}
	}

	static class CollatorComparator implements Comparator<FileItem> {
		/**
		 * Uses the collator of the default locale, taken when the comparator is made.
		 */
		private final Collator collator = Collator.getInstance();
		private final boolean descending;

		CollatorComparator(boolean descending) {
			this.descending = descending;
		}

		@Override
		public int compare(FileItem a, FileItem b) {
			int c = collator.compare(a.getName(), b.getName());
			return descending ? -c : c;
		}
	}

	/** Equal dates fall back to the name. */
	static class DateComparator implements Comparator<FileItem> {
		private final boolean descending;

		DateComparator(boolean descending) {
			this.descending = descending;
		}

		@Override
		public int compare(FileItem a, FileItem b) {
			int c = Long.compare(a.getLastModified(), b.getLastModified());
			// The name tie-break stays ascending even when the order is descending.
			if (c == 0) {
				return compareNatural(a.getName(), b.getName());
			}
			return descending ? -c : c;
		}
	}

	/** Equal sizes fall back to the name. */
	static class SizeComparator implements Comparator<FileItem> {
		private final boolean descending;

		SizeComparator(boolean descending) {
			this.descending = descending;
		}

		@Override
		public int compare(FileItem a, FileItem b) {
			int c = Long.compare(a.getSize(), b.getSize());
			// As with dates, equal sizes keep ascending names in both directions.
			if (c == 0) {
				return compareNatural(a.getName(), b.getName());
			}
			return descending ? -c : c;
		}
	}

	/** By extension, then by name. */
	static class TypeComparator implements Comparator<FileItem> {
		private final boolean descending;

		TypeComparator(boolean descending) {
			this.descending = descending;
		}

		@Override
		public int compare(FileItem a, FileItem b) {
			// Folders count as having no extension, so ascending puts them before files and
			// descending after them.
			String ea = a.isDirectory() ? "" : a.getExtension();
			String eb = b.isDirectory() ? "" : b.getExtension();
			int c = ea.compareTo(eb);
			if (c == 0) {
				c = compareNatural(a.getName(), b.getName());
			}
			return descending ? -c : c;
		}
	}

	static class PathComparator implements Comparator<FileItem> {
		@Override
		public int compare(FileItem a, FileItem b) {
			// Natural ordering over the full path, not only the name.
			return compareNatural(a.getPath(), b.getPath());
		}
	}
}
