/*
 * Central table of Android color ints and image alpha levels shared by the UI, grouped by screen
 * area; addAlpha is its one method and makes a color whose alpha byte is zero fully opaque. Values
 * built with Color.rgb, and hex literals whose top byte is FF, already carry full alpha and need
 * no such step.
 */
package ZallaTia.Common;

import android.graphics.Color;

/**
 * Silences the boxing warnings from addAlpha, which unboxes its Integer argument and boxes the
 * result back.
 */
@SuppressWarnings("boxing")
public class CustomColor 
{
	/** Przeźroczysty kolor */
	public static final long TransparentColor = 0x01000000;
	/** Brak przerwania kolorów (alpha) */
	public static final long Alpha = 0xff000000L;
	public static final long AlphaDisabled = 0x80000000;
	
	/** Czerwony */
	public static final int RedTextColor = 0xFFE30F28;
	
	/**
	 * Color.rgb always sets alpha to 255, so every color made this way is opaque.
	 */
	public static final int ActionBarTitle = Color.rgb(255, 255, 255);
	public static final int ActionBarSubtitle = Color.rgb(49, 141, 206);
	/**
	 * Holds the same value as ActionBarSubtitle; the two are separate constants, so changing one
	 * leaves the other as it was.
	 */
	public static final int TurquiseBlue = Color.rgb(49, 141, 206);
	public static final int DarkBlue = 0xFF134B89;
	public static final int DefaultTextColor = Color.rgb(102, 102, 102);
	
	/**
	 * ActionBarTabStyleBackground, FilterBottomBarBackground, BottomBarImageReviewColor and
	 * ErrorBottomBarTopDividerSecondLine use these same components, each declared on its own.
	 */
	public static final int ActionBarBackgroundNormal = Color.rgb(20, 27, 43);
	public static final int ActionBarBackgroundPressed = Color.rgb(71, 98, 117); 
	public static final int ActionBarTabStyleBackground = Color.rgb(20, 27, 43);
	
	public static final int WindowBackgroundColor = Color.rgb(26, 36, 52);
	
	public static final int TableViewCellSeparatorColor = Color.rgb(211, 214, 220);
	
	// Progress (linie dwukolorowe)
	public static final int WizardUnselectedStepYellowLine = 0xffe8c54e;
	public static final int WizardSelectedStepYellowLine = 0xffa47a00;
	/**
	 * Both wizard step lines use the same components as ActionBarTitle.
	 */
	public static final int WizardSelectedStepSecondLine = Color.rgb(255, 255, 255);
	public static final int WizardSelectedStepFirstLine = Color.rgb(255, 255, 255);
	
	/**
	 * Color.argb with alpha 255 gives the same result as Color.rgb with these components.
	 */
	public static final int TargetRed = Color.argb(255, 232, 61, 81);
	public static final int TargetYellow = Color.argb(255, 244, 221, 1);
	public static final int TargetGreen = Color.argb(255, 143, 200, 0);
	
	// Errory
	/** Czerwone - paski */
	public static final int ErrorBottomBarBackground = Color.rgb(192, 33, 17);	
	public static final int ErrorMessageTextColor = Color.rgb(48, 131, 195);
	
	/** Ciemnniejsze linie */
	public static final int ErrorBottomBarTopDividerFirstLine = Color.rgb(17, 25, 39);
	/** Jasniejsze linie */
	public static final int ErrorBottomBarTopDividerSecondLine = Color.rgb(20, 27, 43); 
	/** Kolor tła Errorów*/
	public static final int ErrorListBackground = Color.rgb(255, 228, 229);
	public static final int ErrorListDividerFirstLine = Color.rgb(176, 74, 111);
	public static final int ErrorListDividerSecondLine = Color.rgb(255, 202, 219);
	
	// SignatureHelper - kolor linii
	public static final int SignatureHelperLine = Color.rgb(208, 201, 192);
	/**
	 * Same components as ErrorListBackground, declared separately.
	 */
	public static final int ErrorsListBackgroud = Color.rgb(255, 228, 229); 
	public static final int ErrorsListDividerLine = Color.rgb(139, 0, 0);
	public static final int WaringListBackground = Color.rgb(255, 252, 233);
	public static final int WarningBottomBarTopDividerLine = Color.rgb(231, 196, 99);
	public static final int WarningBottomBarBackground = Color.rgb(255, 239, 194);
	public static final int SignedByBottomDividerLine = Color.rgb(127, 102, 67);
	// Filter
	public static final int FilterBottomBarBackground = Color.rgb(20, 27, 43);
	public static final int FilterBottomBarTopDividerFirstLine = Color.rgb(49, 141, 206);
	public static final int FilterBottomBarTopDividerSecondLine = Color.rgb(49, 141, 206);  
	
	/**
	 * Hex ARGB literal; the leading ff byte makes it opaque like the Color.rgb values.
	 */
	public static final int LighGrey = 0xffebebeb;
	public static final int DefaultBottomButtonsBackground = Color.rgb(18, 29, 49);
	// Dialogi
	public static final int DefaultDialogBackground = Color.rgb(242, 243, 244);
	/**
	 * Same components as DefaultBottomButtonsBackground.
	 */
	public static final int DefaultDialogTitleBackground = Color.rgb(18, 29, 49);
	
	/**
	 * Same components as DefaultDialogBackground.
	 */
	public static final int QuickFilterNameColor = Color.rgb(242, 243, 244);
	public static final int QuickFilterValueColor = Color.rgb(185, 185, 185);
	// Keyboard 
	public static final int KeyboardBackgroundColor = Color.rgb(18, 29, 48);
	
	public static final int BusinessQuickFilterPanelColor = 0xFFFFFFFF;
	public static final int BusinessQuickFilterValueColor = 0xFF616161;
	
	public static final int DefaultTableViewBackground = 0xffffffff; 
	/**
	 * Equal to LighGrey, since 0xeb is 235; one is written in hex and the other through Color.rgb.
	 */
	public static final int DefaultDisabledTableViewBackground = Color.rgb(235, 235, 235);
	
	// SeriesColor
	public static final int SeriesColorGreen = 0xff82b403;
	public static final int SeriesColorRed  = 0xffc00100;
	public static final int SeriesColorHoney = 0xffeda117;
	/**
	 * Equal to DefaultTextColor, because 0x66 is 102.
	 */
	public static final int SeriesColorGrey = 0XFF666666;
	public static final int SeriesColorOrange = 0xffe46307;
	public static final int SeriesColorOlive = 0xff627e26;
	public static final int SeriesColorSkyBlue = 0xff0070c0;
	public static final int SeriesColorSeaGreen = 0xff31859b;
	public static final int SeriesColorSilver = 0xffaeaeae;
	public static final int SeriesColorPink = 0xffe04a51;
	public static final int SeriesColorTurquoise = 0xff308033;
	public static final int SeriesColorNavyBlue = 0xff354369;
	public static final int SeriesColorCarmine = 0xff8a2e4e;
	public static final int SeriesColorBlue = 0xff588ec8;
	public static final int SeriesColorCinnabar = 0xFFD04900;
	public static final int SeriesColorViolet = 0xFF772b9a;
	public static final int SeriesColorYellow = 0xFFdaA50d;
	public static final int SeriesColorBlack = 0xff000000;
	public static final int SeriesColorMalachite = 0xFF046964;
	public static final int SeriesColorIndigo = 0xff542975;
	
	/** Przezroczystosc obrazka (jezeli true) */
	public static final float EnabledImageAlpha = 1.0f;
	/** Przezroczystosc obrazka (jezeli false) */
	public static final float DisabledImageAlpha = 0.5f;

	public static final int DarkReplicationSeparatorBottomLineColor = Color.rgb(11, 16, 29);
	public static final int DarkReplicationSeparatorTopLineColor = Color.rgb(54, 66, 85);
	
	public static final int LightGreyAboutProgramSeparatorLine = Color.rgb(221, 221, 221);
	public static final int LightGreyAboutProgramSeparatorBottomLine = Color.rgb(238, 238, 238);
	
	// Inne:
	public static final int SelectedBackgroundColor = -2101762;
	public static final int InformationBarBackgroundColor = 0xfffff7de;
	public static final int BottomBarImageReviewColor = Color.rgb(20, 27, 43);
	public static final int MarkedRowBackgroundColor = Color.rgb(231, 239, 248);
	public static final int OldMarkedRowBackgroundColor = Color.rgb(182, 217, 255);
	public static final int ContextMenuAdditionalTitleBackgound = Color.rgb(229, 229, 229);
	/**
	 * Shares its value with SeriesColorGreen.
	 */
	public static final int IncentiveDailyAccompishedPlus = 0xFF82B403;
	public static final int IncentiveDailyAccompishedMinus = 0xFFD2444B;
	// SearchView 
	public static final int SearchViewOldBackgroundColor = Color.rgb(11, 42, 85);
	
	/**
	 * Adds the opaque alpha byte only when the color's alpha is 0, and returns any other value,
	 * including null, unchanged. Example: 0x00318DCE has alpha 0, so adding 0xFF000000 gives
	 * 0xFF318DCE, while 0x80318DCE comes back as it is. The sum is done in long and cast back to
	 * int, which keeps the low 32 bits.
	 */
	public static Integer addAlpha(Integer value)
	{
		if (value != null)
			if (Color.alpha(value) == 0)
				return (int)(value + Alpha);
		return value;
	}
}
