/*
 * Lookup table of eleven paper sizes keyed by short name, held in one eagerly created singleton.
 * Each entry carries two display names, a media keyword, width and height in millimetres, and a
 * stored area. The private constructor fills the map once from the entry fields.
 */
package com.epson.open_platform_solution_for_papercut;

import java.util.HashMap;

public class ConverPaperAreaInfo {

	/**
	 * Created when the class is initialised, so getInstance never returns null.
	 */
	private static ConverPaperAreaInfo instance = new ConverPaperAreaInfo();

	public static ConverPaperAreaInfo getInstance() {
		return instance;
	}

	/**
	 * Public and non-final; it is filled only in the constructor.
	 */
	public HashMap<String, PaperInfo> paperInfoMap = null;
	
	/**
	 * Inner (non-static) class, so each entry belongs to the enclosing singleton.
	 */
	class PaperInfo {
		public String title;
		public String subTitle;
		public String deviceTitle;
		public int width;
		public int height;
		/**
		 * Stored rather than computed; each entry's value equals width × height, e.g. A4 210 × 297
		 * = 62370.
		 */
		public int area;
		PaperInfo ( String title, String subTitle, String deviceTitle, int width, int height, int area){
			this.title = title;
			this.subTitle = subTitle;
			this.deviceTitle = deviceTitle;
			this.width = width;
			this.height = height;
			this.area = area;
		}
	};

	/**
	 * Field initialisers run before the constructor body, so the map receives non-null entries.
	 */
	private PaperInfo A3 = new PaperInfo("A3", "ISO_A3","iso_a3_297x420mm", 297, 420, 124740 );
	private PaperInfo _11X17 = new PaperInfo( "11X17", "Ledger", "na_ledger_11x17in", 279, 432, 120528 );
	private PaperInfo _8K = new PaperInfo( "8K", "8K", "om_8k_270x390mm", 270, 390, 105300 );
	private PaperInfo A4 = new PaperInfo( "A4", "ISO_A4", "iso_a4_210x297mm", 210, 297, 62370 );
	private PaperInfo LETTER = new PaperInfo( "LETTER", "ANSI_A", "na_letter_8.5x11in", 216, 279, 60264 );
	private PaperInfo _16K = new PaperInfo( "16K", "16K", "om_16k_195x270mm", 195, 270, 52650 );
	private PaperInfo A5 = new PaperInfo( "A5", "ISO_A5", "iso_a5_148x210mm", 148, 210, 31080 );
	private PaperInfo A6 = new PaperInfo( "A6", "ISO_A6", "iso_a6_105x148mm", 105, 148, 15540 );
	private PaperInfo B4 = new PaperInfo( "B4", "JISB4", "jis_b4_257x364mm", 257, 364, 93548 );
	private PaperInfo B5 = new PaperInfo( "B5", "JISB5", "jis_b5_182x257mm", 182, 257, 46774 );
	private PaperInfo LEGAL = new PaperInfo( "LEGAL", "LEGAL_14", "na_legal_8.5x14in", 216, 356, 76896 );

	/**
	 * Each map key equals the entry's title, e.g. "LETTER" maps to the 216 × 279 entry.
	 */
	private ConverPaperAreaInfo() {
		paperInfoMap = new HashMap<String, PaperInfo>();
		paperInfoMap.put("A3", A3 );
		paperInfoMap.put("11X17", _11X17 );
		paperInfoMap.put("8K", _8K );
		paperInfoMap.put("A4", A4 );
		paperInfoMap.put("LETTER", LETTER );
		paperInfoMap.put("16K", _16K );
		paperInfoMap.put("A5", A5 );
		paperInfoMap.put("A6", A6 );
		paperInfoMap.put("B4", B4 );
		paperInfoMap.put("B5", B5 );
		paperInfoMap.put("LEGAL", LEGAL );
	};

}
