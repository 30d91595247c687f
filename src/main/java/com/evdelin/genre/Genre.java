/*
 * Defines a fixed two-level catalogue of genres, each constant carrying a numeric code, a display
 * name and either a parent group or null when it is itself a top-level group. The static helpers
 * translate between codes and display names by scanning the constants in declaration order, and
 * they list the groups that have no parent. A lookup by code returns null when nothing matches,
 * and a lookup by name returns -1. Every instance field is set once by the constructor, and no
 * shown method changes it.
 */
package com.evdelin.genre;

import android.text.TextUtils;

import com.evdelin.util2.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * A constant's parent must be declared above it, because a constant's arguments may only name
 * constants already initialised. DECADES__10S near the end can name DECADES for that reason, while
 * a child placed above its parent would not compile. Only one level of nesting occurs: every
 * non-null parent in the list is itself a constant whose parent is null.
 */
public enum Genre {

    /**
     * A top-level group passes null as its parent, which is what topLevelGenres selects on. Its
     * children follow, with the group as their third argument.
     */
    ALTERNATIVE(1, "Alternative", null),
    ALTERNATIVE_ADULT_ALTERNATIVE(2, "Adult Alternative", ALTERNATIVE),
    ALTERNATIVE_BRITPOP(3, "Britpop", ALTERNATIVE),
    ALTERNATIVE_CLASSIC_ALTERNATIVE(4, "Classic Alternative", ALTERNATIVE),
    ALTERNATIVE_COLLEGE(5, "College", ALTERNATIVE),
    ALTERNATIVE_DANCEPUNK(6, "Dancepunk", ALTERNATIVE),
    ALTERNATIVE_DREAM_POP(7, "Dream Pop", ALTERNATIVE),
    ALTERNATIVE_EMO(8, "Emo", ALTERNATIVE),
    ALTERNATIVE_GOTH(9, "Goth", ALTERNATIVE),
    ALTERNATIVE_GRUNGE(10, "Grunge", ALTERNATIVE),
    ALTERNATIVE_HARDCORE(11, "Hardcore", ALTERNATIVE),
    ALTERNATIVE_INDIE_POP(12, "Indie Pop", ALTERNATIVE),
    ALTERNATIVE_INDIE_ROCK(13, "Indie Rock", ALTERNATIVE),
    ALTERNATIVE_INDUSTRIAL(14, "Industrial", ALTERNATIVE),
    ALTERNATIVE_LOFI(15, "LoFi", ALTERNATIVE),
    ALTERNATIVE_MODERN_ROCK(16, "Modern Rock", ALTERNATIVE),
    ALTERNATIVE_NEW_WAVE(17, "New Wave", ALTERNATIVE),
    ALTERNATIVE_NOISE_POP(18, "Noise Pop", ALTERNATIVE),
    ALTERNATIVE_POST_PUNK(19, "Post Punk", ALTERNATIVE),
    ALTERNATIVE_POWER_POP(20, "Power Pop", ALTERNATIVE),
    ALTERNATIVE_PUNK(21, "Punk", ALTERNATIVE),
    ALTERNATIVE_SKA(22, "Ska", ALTERNATIVE),
    ALTERNATIVE_XTREME(23, "Xtreme", ALTERNATIVE),

    BLUES(24, "Blues", null),
    BLUES_ACOUSTIC_BLUES(25, "Acoustic Blues", BLUES),
    /**
     * Codes do not follow declaration order, so ordinal() cannot stand in for getCode(). For
     * example, this constant (31) sits above BLUES_CHICAGO_BLUES (26).
     */
    BLUES_CAJUN_AND_ZYDECO(31, "Cajun and Zydeco", BLUES),
    BLUES_CHICAGO_BLUES(26, "Chicago Blues", BLUES),
    BLUES_CONTEMPORARY_BLUES(27, "Contemporary Blues", BLUES),
    BLUES_COUNTRY_BLUES(28, "Country Blues", BLUES),
    BLUES_DELTA_BLUES(29, "Delta Blues", BLUES),
    BLUES_ELECTRIC_BLUES(30, "Electric Blues", BLUES),

    CLASSICAL(32, "Classical", null),
    CLASSICAL_BAROQUE(33, "Baroque", CLASSICAL),
    CLASSICAL_CHAMBER(34, "Chamber", CLASSICAL),
    CLASSICAL_CHORAL(35, "Choral", CLASSICAL),
    CLASSICAL_CLASSICAL_PERIOD(36, "Classical Period", CLASSICAL),
    CLASSICAL_EARLY_CLASSICAL(37, "Early Classical", CLASSICAL),
    CLASSICAL_IMPRESSIONIST(38, "Impressionist", CLASSICAL),
    CLASSICAL_MODERN(39, "Modern", CLASSICAL),
    CLASSICAL_OPERA(40, "Opera", CLASSICAL),
    CLASSICAL_PIANO(41, "Piano", CLASSICAL),
    CLASSICAL_ROMANTIC(42, "Romantic", CLASSICAL),
    CLASSICAL_SYMPHONY(43, "Symphony", CLASSICAL),

    COUNTRY(44, "Country", null),
    COUNTRY_ALT_COUNTRY(45, "Alt Country", COUNTRY),
    COUNTRY_AMERICANA(46, "Americana", COUNTRY),
    COUNTRY_BLUEGRASS(47, "Bluegrass", COUNTRY),
    COUNTRY_CLASSIC_COUNTRY(48, "Classic Country", COUNTRY),
    COUNTRY_CONTEMPORARY_BLUEGRASS(49, "Contemporary Bluegrass", COUNTRY),
    COUNTRY_CONTEMPORARY_COUNTRY(50, "Contemporary Country", COUNTRY),
    COUNTRY_HONKY_TONK(51, "Honky Tonk", COUNTRY),
    COUNTRY_HOT_COUNTRY_HITS(52, "Hot Country Hits", COUNTRY),
    COUNTRY_WESTERN(53, "Western", COUNTRY),

    /**
     * DECADES__00S, with code 303, is declared first among the decades, so iterating values()
     * yields 00s before 30s. DECADES__10S is declared separately near the end of the list.
     */
    DECADES(212, "Decades", null),
    DECADES__00S(303, "00s", DECADES),
    DECADES__30S(213, "30s", DECADES),
    DECADES__40S(214, "40s", DECADES),
    DECADES__50S(215, "50s", DECADES),
    DECADES__60S(216, "60s", DECADES),
    DECADES__70S(217, "70s", DECADES),
    DECADES__80S(218, "80s", DECADES),
    DECADES__90S(219, "90s", DECADES),

    EASY_LISTENING(54, "Easy Listening", null),
    EASY_LISTENING_EXOTICA(55, "Exotica", EASY_LISTENING),
    EASY_LISTENING_LIGHT_ROCK(56, "Light Rock", EASY_LISTENING),
    EASY_LISTENING_LOUNGE(57, "Lounge", EASY_LISTENING),
    EASY_LISTENING_ORCHESTRAL_POP(58, "Orchestral Pop", EASY_LISTENING),
    EASY_LISTENING_POLKA(59, "Polka", EASY_LISTENING),
    EASY_LISTENING_SPACE_AGE_POP(60, "Space Age Pop", EASY_LISTENING),

    ELECTRONIC(61, "Electronic", null),
    ELECTRONIC_ACID_HOUSE(62, "Acid House", ELECTRONIC),
    ELECTRONIC_AMBIENT(63, "Ambient", ELECTRONIC),
    ELECTRONIC_BIG_BEAT(64, "Big Beat", ELECTRONIC),
    ELECTRONIC_BREAKBEAT(65, "Breakbeat", ELECTRONIC),
    ELECTRONIC_DANCE(66, "Dance", ELECTRONIC),
    ELECTRONIC_DEMO(67, "Demo", ELECTRONIC),
    ELECTRONIC_DISCO(68, "Disco", ELECTRONIC),
    ELECTRONIC_DOWNTEMPO(69, "Downtempo", ELECTRONIC),
    ELECTRONIC_DRUM_AND_BASS(70, "Drum and Bass", ELECTRONIC),
    ELECTRONIC_DUBSTEP(312, "Dubstep", ELECTRONIC),
    ELECTRONIC_ELECTRO(71, "Electro", ELECTRONIC),
    ELECTRONIC_GARAGE(72, "Garage", ELECTRONIC),
    ELECTRONIC_HARD_HOUSE(73, "Hard House", ELECTRONIC),
    ELECTRONIC_HOUSE(74, "House", ELECTRONIC),
    ELECTRONIC_IDM(75, "IDM", ELECTRONIC),
    ELECTRONIC_JUNGLE(76, "Jungle", ELECTRONIC),
    ELECTRONIC_PROGRESSIVE(77, "Progressive", ELECTRONIC),
    ELECTRONIC_TECHNO(78, "Techno", ELECTRONIC),
    ELECTRONIC_TRANCE(79, "Trance", ELECTRONIC),
    ELECTRONIC_TRIBAL(80, "Tribal", ELECTRONIC),
    ELECTRONIC_TRIP_HOP(81, "Trip Hop", ELECTRONIC),

    FOLK(82, "Folk", null),
    FOLK_ALTERNATIVE_FOLK(83, "Alternative Folk", FOLK),
    FOLK_CONTEMPORARY_FOLK(84, "Contemporary Folk", FOLK),
    FOLK_FOLK_ROCK(85, "Folk Rock", FOLK),
    FOLK_NEW_ACOUSTIC(86, "New Acoustic", FOLK),
    FOLK_OLD_TIME(304, "Old Time", FOLK),
    FOLK_TRADITIONAL_FOLK(87, "Traditional Folk", FOLK),
    FOLK_WORLD_FOLK(88, "World Folk", FOLK),

    INSPIRATIONAL(122, "Inspirational", null),
    INSPIRATIONAL_CHRISTIAN(123, "Christian", INSPIRATIONAL),
    INSPIRATIONAL_CHRISTIAN_METAL(124, "Christian Metal", INSPIRATIONAL),
    INSPIRATIONAL_CHRISTIAN_RAP(125, "Christian Rap", INSPIRATIONAL),
    INSPIRATIONAL_CHRISTIAN_ROCK(126, "Christian Rock", INSPIRATIONAL),
    INSPIRATIONAL_CLASSIC_CHRISTIAN(127, "Classic Christian", INSPIRATIONAL),
    INSPIRATIONAL_CONTEMPORARY_GOSPEL(128, "Contemporary Gospel", INSPIRATIONAL),
    INSPIRATIONAL_GOSPEL(129, "Gospel", INSPIRATIONAL),
    INSPIRATIONAL_PRAISE_AND_WORSHIP(130, "Praise and Worship", INSPIRATIONAL),
    INSPIRATIONAL_SERMONS_AND_SERVICES(131, "Sermons and Services", INSPIRATIONAL),
    INSPIRATIONAL_SOUTHERN_GOSPEL(132, "Southern Gospel", INSPIRATIONAL),
    INSPIRATIONAL_TRADITIONAL_GOSPEL(133, "Traditional Gospel", INSPIRATIONAL),

    INTERNATIONAL(134, "International", null),
    INTERNATIONAL_AFRICAN(135, "African", INTERNATIONAL),
    INTERNATIONAL_AFRIKAANS(309, "Afrikaans", INTERNATIONAL),
    INTERNATIONAL_ARABIC(136, "Arabic", INTERNATIONAL),
    INTERNATIONAL_ASIAN(137, "Asian", INTERNATIONAL),
    INTERNATIONAL_BOLLYWOOD(138, "Bollywood", INTERNATIONAL),
    INTERNATIONAL_BRAZILIAN(139, "Brazilian", INTERNATIONAL),
    INTERNATIONAL_CARIBBEAN(140, "Caribbean", INTERNATIONAL),
    INTERNATIONAL_CELTIC(141, "Celtic", INTERNATIONAL),
    INTERNATIONAL_CHINESE(142, "Chinese", INTERNATIONAL),
    INTERNATIONAL_CREOLE(316, "Creole", INTERNATIONAL),
    INTERNATIONAL_EUROPEAN(143, "European", INTERNATIONAL),
    INTERNATIONAL_FILIPINO(144, "Filipino", INTERNATIONAL),
    INTERNATIONAL_FRENCH(145, "French", INTERNATIONAL),
    INTERNATIONAL_GERMAN(302, "German", INTERNATIONAL),
    INTERNATIONAL_GREEK(146, "Greek", INTERNATIONAL),
    INTERNATIONAL_HAWAIIAN_AND_PACIFIC(147, "Hawaiian and Pacific", INTERNATIONAL),
    INTERNATIONAL_HEBREW(151, "Hebrew", INTERNATIONAL),
    INTERNATIONAL_HINDI(148, "Hindi", INTERNATIONAL),
    INTERNATIONAL_INDIAN(149, "Indian", INTERNATIONAL),
    INTERNATIONAL_ISLAMIC(307, "Islamic", INTERNATIONAL),
    INTERNATIONAL_JAPANESE(150, "Japanese", INTERNATIONAL),
    INTERNATIONAL_KLEZMER(152, "Klezmer", INTERNATIONAL),
    INTERNATIONAL_KOREAN(153, "Korean", INTERNATIONAL),
    INTERNATIONAL_MEDITERRANEAN(154, "Mediterranean", INTERNATIONAL),
    INTERNATIONAL_MIDDLE_EASTERN(155, "Middle Eastern", INTERNATIONAL),
    INTERNATIONAL_NORTH_AMERICAN(156, "North American", INTERNATIONAL),
    INTERNATIONAL_RUSSIAN(157, "Russian", INTERNATIONAL),
    INTERNATIONAL_SOCA(158, "Soca", INTERNATIONAL),
    INTERNATIONAL_SOUTH_AMERICAN(159, "South American", INTERNATIONAL),
    INTERNATIONAL_TAMIL(160, "Tamil", INTERNATIONAL),
    INTERNATIONAL_TURKISH(305, "Turkish", INTERNATIONAL),
    INTERNATIONAL_WORLDBEAT(161, "Worldbeat", INTERNATIONAL),
    INTERNATIONAL_ZOUK(162, "Zouk", INTERNATIONAL),

    JAZZ(163, "Jazz", null),
    JAZZ_ACID_JAZZ(164, "Acid Jazz", JAZZ),
    JAZZ_AVANT_GARDE(165, "Avant Garde", JAZZ),
    JAZZ_BIG_BAND(166, "Big Band", JAZZ),
    JAZZ_BOP(167, "Bop", JAZZ),
    JAZZ_CLASSIC_JAZZ(168, "Classic Jazz", JAZZ),
    JAZZ_COOL_JAZZ(169, "Cool Jazz", JAZZ),
    JAZZ_FUSION(170, "Fusion", JAZZ),
    JAZZ_HARD_BOP(171, "Hard Bop", JAZZ),
    JAZZ_LATIN_JAZZ(172, "Latin Jazz", JAZZ),
    JAZZ_SMOOTH_JAZZ(173, "Smooth Jazz", JAZZ),
    JAZZ_SWING(174, "Swing", JAZZ),
    JAZZ_VOCAL_JAZZ(175, "Vocal Jazz", JAZZ),
    JAZZ_WORLD_FUSION(176, "World Fusion", JAZZ),

    LATIN(177, "Latin", null),
    LATIN_BACHATA(178, "Bachata", LATIN),
    LATIN_BANDA(179, "Banda", LATIN),
    LATIN_BOSSA_NOVA(180, "Bossa Nova", LATIN),
    LATIN_CUMBIA(181, "Cumbia", LATIN),
    LATIN_FLAMENCO(314, "Flamenco", LATIN),
    LATIN_LATIN_DANCE(182, "Latin Dance", LATIN),
    LATIN_LATIN_POP(183, "Latin Pop", LATIN),
    LATIN_LATIN_RAP_AND_HIP_HOP(184, "Latin Rap and Hip Hop", LATIN),
    LATIN_LATIN_ROCK(185, "Latin Rock", LATIN),
    LATIN_MARIACHI(186, "Mariachi", LATIN),
    LATIN_MERENGUE(187, "Merengue", LATIN),
    LATIN_RANCHERA(188, "Ranchera", LATIN),
    LATIN_REGGAETON(189, "Reggaeton", LATIN),
    LATIN_REGIONAL_MEXICAN(190, "Regional Mexican", LATIN),
    LATIN_SALSA(191, "Salsa", LATIN),
    LATIN_SAMBA(315, "Samba", LATIN),
    LATIN_TANGO(192, "Tango", LATIN),
    LATIN_TEJANO(193, "Tejano", LATIN),
    LATIN_TROPICALIA(194, "Tropicalia", LATIN),

    METAL(195, "Metal", null),
    METAL_BLACK_METAL(196, "Black Metal", METAL),
    METAL_CLASSIC_METAL(197, "Classic Metal", METAL),
    METAL_DEATH_METAL(311, "Death Metal", METAL),
    METAL_EXTREME_METAL(198, "Extreme Metal", METAL),
    METAL_GRINDCORE(199, "Grindcore", METAL),
    METAL_HAIR_METAL(200, "Hair Metal", METAL),
    METAL_HEAVY_METAL(201, "Heavy Metal", METAL),
    METAL_METALCORE(202, "Metalcore", METAL),
    METAL_POWER_METAL(203, "Power Metal", METAL),
    METAL_PROGRESSIVE_METAL(204, "Progressive Metal", METAL),
    METAL_RAP_METAL(205, "Rap Metal", METAL),
    METAL_THRASH_METAL(313, "Thrash Metal", METAL),

    /**
     * MISC is top-level, yet no constant names it as a parent, so it appears in topLevelGenres
     * with no children; ROOTS below is the same.
     */
    MISC(295, "Misc", null),

    NEW_AGE(206, "New Age", null),
    NEW_AGE_ENVIRONMENTAL(207, "Environmental", NEW_AGE),
    NEW_AGE_ETHNIC_FUSION(208, "Ethnic Fusion", NEW_AGE),
    NEW_AGE_HEALING(209, "Healing", NEW_AGE),
    NEW_AGE_MEDITATION(210, "Meditation", NEW_AGE),
    NEW_AGE_SPIRITUAL(211, "Spiritual", NEW_AGE),

    POP(220, "Pop", null),
    POP_ADULT_CONTEMPORARY(221, "Adult Contemporary", POP),
    POP_BARBERSHOP(222, "Barbershop", POP),
    POP_BUBBLEGUM_POP(223, "Bubblegum Pop", POP),
    POP_DANCE_POP(224, "Dance Pop", POP),
    POP_IDOLS(225, "Idols", POP),
    POP_JPOP(227, "JPOP", POP),
    POP_KPOP(308, "KPOP", POP),
    POP_OLDIES(226, "Oldies", POP),
    POP_SOFT_ROCK(228, "Soft Rock", POP),
    POP_TEEN_POP(229, "Teen Pop", POP),
    POP_TOP_40(230, "Top 40", POP),
    POP_WORLD_POP(231, "World Pop", POP),

    PUBLIC_RADIO(297, "Public Radio", null),
    /**
     * Display names are not unique: "College", "News", "Sports" and "Talk" each occur under
     * PUBLIC_RADIO and again elsewhere. codeForName can therefore return only the first of each,
     * so "News" gives 298 here rather than TALK_NEWS's 287.
     */
    PUBLIC_RADIO_COLLEGE(300, "College", PUBLIC_RADIO),
    PUBLIC_RADIO_NEWS(298, "News", PUBLIC_RADIO),
    PUBLIC_RADIO_SPORTS(301, "Sports", PUBLIC_RADIO),
    PUBLIC_RADIO_TALK(299, "Talk", PUBLIC_RADIO),
    PUBLIC_RADIO_WEATHER(317, "Weather", PUBLIC_RADIO),

    R_B_AND_URBAN(232, "R&B and Urban", null),
    R_B_AND_URBAN_CLASSIC_R_B(233, "Classic R&B", R_B_AND_URBAN),
    R_B_AND_URBAN_CONTEMPORARY_R_B(234, "Contemporary R&B", R_B_AND_URBAN),
    R_B_AND_URBAN_DOO_WOP(235, "Doo Wop", R_B_AND_URBAN),
    R_B_AND_URBAN_FUNK(236, "Funk", R_B_AND_URBAN),
    R_B_AND_URBAN_MOTOWN(237, "Motown", R_B_AND_URBAN),
    R_B_AND_URBAN_NEO_SOUL(238, "Neo Soul", R_B_AND_URBAN),
    R_B_AND_URBAN_QUIET_STORM(239, "Quiet Storm", R_B_AND_URBAN),
    R_B_AND_URBAN_SOUL(240, "Soul", R_B_AND_URBAN),
    R_B_AND_URBAN_URBAN_CONTEMPORARY(241, "Urban Contemporary", R_B_AND_URBAN),

    RAP(110, "Rap", null),
    RAP_ALTERNATIVE_RAP(111, "Alternative Rap", RAP),
    RAP_DIRTY_SOUTH(112, "Dirty South", RAP),
    RAP_EAST_COAST_RAP(113, "East Coast Rap", RAP),
    RAP_FREESTYLE(114, "Freestyle", RAP),
    RAP_GANGSTA_RAP(116, "Gangsta Rap", RAP),
    RAP_HIP_HOP(115, "Hip Hop", RAP),
    RAP_MIXTAPES(117, "Mixtapes", RAP),
    RAP_OLD_SCHOOL(118, "Old School", RAP),
    RAP_TURNTABLISM(119, "Turntablism", RAP),
    RAP_UNDERGROUND_HIP_HOP(120, "Underground Hip Hop", RAP),
    RAP_WEST_COAST_RAP(121, "West Coast Rap", RAP),

    REGGAE(242, "Reggae", null),
    REGGAE_CONTEMPORARY_REGGAE(243, "Contemporary Reggae", REGGAE),
    REGGAE_DANCEHALL(244, "Dancehall", REGGAE),
    REGGAE_DUB(245, "Dub", REGGAE),
    REGGAE_POP_REGGAE(246, "Pop Reggae", REGGAE),
    REGGAE_RAGGA(247, "Ragga", REGGAE),
    REGGAE_REGGAE_ROOTS(249, "Reggae Roots", REGGAE),
    REGGAE_ROCK_STEADY(248, "Rock Steady", REGGAE),

    ROCK(250, "Rock", null),
    ROCK_ADULT_ALBUM_ALTERNATIVE(251, "Adult Album Alternative", ROCK),
    ROCK_BRITISH_INVASION(252, "British Invasion", ROCK),
    ROCK_CELTIC_ROCK(310, "Celtic Rock", ROCK),
    ROCK_CLASSIC_ROCK(253, "Classic Rock", ROCK),
    ROCK_GARAGE_ROCK(254, "Garage Rock", ROCK),
    ROCK_GLAM(255, "Glam", ROCK),
    ROCK_HARD_ROCK(256, "Hard Rock", ROCK),
    ROCK_JAM_BANDS(257, "Jam Bands", ROCK),
    ROCK_JROCK(306, "JROCK", ROCK),
    ROCK_PIANO_ROCK(258, "Piano Rock", ROCK),
    ROCK_PROG_ROCK(259, "Prog Rock", ROCK),
    ROCK_PSYCHEDELIC(260, "Psychedelic", ROCK),
    ROCK_ROCK___ROLL(261, "Rock & Roll", ROCK),
    ROCK_ROCKABILLY(262, "Rockabilly", ROCK),
    ROCK_SINGER_AND_SONGWRITER(263, "Singer and Songwriter", ROCK),
    ROCK_SURF(264, "Surf", ROCK),

    SEASONAL_AND_HOLIDAY(265, "Seasonal and Holiday", null),
    SEASONAL_AND_HOLIDAY_ANNIVERSARY(266, "Anniversary", SEASONAL_AND_HOLIDAY),
    SEASONAL_AND_HOLIDAY_BIRTHDAY(267, "Birthday", SEASONAL_AND_HOLIDAY),
    SEASONAL_AND_HOLIDAY_CHRISTMAS(268, "Christmas", SEASONAL_AND_HOLIDAY),
    SEASONAL_AND_HOLIDAY_HALLOWEEN(269, "Halloween", SEASONAL_AND_HOLIDAY),
    SEASONAL_AND_HOLIDAY_HANUKKAH(270, "Hanukkah", SEASONAL_AND_HOLIDAY),
    SEASONAL_AND_HOLIDAY_HONEYMOON(271, "Honeymoon", SEASONAL_AND_HOLIDAY),
    SEASONAL_AND_HOLIDAY_KWANZAA(272, "Kwanzaa", SEASONAL_AND_HOLIDAY),
    SEASONAL_AND_HOLIDAY_VALENTINE(273, "Valentine", SEASONAL_AND_HOLIDAY),
    SEASONAL_AND_HOLIDAY_WEDDING(274, "Wedding", SEASONAL_AND_HOLIDAY),
    SEASONAL_AND_HOLIDAY_WINTER(275, "Winter", SEASONAL_AND_HOLIDAY),

    SOUNDTRACKS(276, "Soundtracks", null),
    SOUNDTRACKS_ANIME(277, "Anime", SOUNDTRACKS),
    SOUNDTRACKS_KIDS(278, "Kids", SOUNDTRACKS),
    SOUNDTRACKS_ORIGINAL_SCORE(279, "Original Score", SOUNDTRACKS),
    SOUNDTRACKS_SHOWTUNES(280, "Showtunes", SOUNDTRACKS),
    SOUNDTRACKS_VIDEO_GAME_MUSIC(281, "Video Game Music", SOUNDTRACKS),

    /**
     * TALK (282) shares the name "Talk" with PUBLIC_RADIO_TALK (299), which is declared earlier,
     * so codeForName("Talk") returns 299 and never this group's code.
     */
    TALK(282, "Talk", null),
    TALK_BLOGTALK(296, "BlogTalk", TALK),
    TALK_COMEDY(283, "Comedy", TALK),
    TALK_COMMUNITY(284, "Community", TALK),
    TALK_EDUCATIONAL(285, "Educational", TALK),
    TALK_GOVERNMENT(286, "Government", TALK),
    TALK_NEWS(287, "News", TALK),
    TALK_OLD_TIME_RADIO(288, "Old Time Radio", TALK),
    TALK_OTHER_TALK(289, "Other Talk", TALK),
    TALK_POLITICAL(290, "Political", TALK),
    TALK_SCANNER(291, "Scanner", TALK),
    TALK_SPOKEN_WORD(292, "Spoken Word", TALK),
    TALK_SPORTS(293, "Sports", TALK),
    TALK_TECHNOLOGY(294, "Technology", TALK),

    THEMES(89, "Themes", null),
    THEMES_ADULT(90, "Adult", THEMES),
    THEMES_BEST_OF(91, "Best Of", THEMES),
    THEMES_CHILL(92, "Chill", THEMES),
    THEMES_ECLECTIC(93, "Eclectic", THEMES),
    THEMES_EXPERIMENTAL(94, "Experimental", THEMES),
    THEMES_FEMALE(95, "Female", THEMES),
    THEMES_HEARTACHE(96, "Heartache", THEMES),
    THEMES_INSTRUMENTAL(97, "Instrumental", THEMES),
    THEMES_LGBT(98, "LGBT", THEMES),
    THEMES_LOVE_AND_ROMANCE(99, "Love and Romance", THEMES),
    THEMES_PARTY_MIX(100, "Party Mix", THEMES),
    THEMES_PATRIOTIC(101, "Patriotic", THEMES),
    THEMES_RAINY_DAY_MIX(102, "Rainy Day Mix", THEMES),
    THEMES_REALITY(103, "Reality", THEMES),
    THEMES_SEXY(104, "Sexy", THEMES),
    THEMES_SHUFFLE(105, "Shuffle", THEMES),
    THEMES_TRAVEL_MIX(106, "Travel Mix", THEMES),
    THEMES_TRIBUTE(107, "Tribute", THEMES),
    THEMES_TRIPPY(108, "Trippy", THEMES),
    THEMES_WORK_MIX(109, "Work Mix", THEMES),

    DECADES__10S(1000, "10s", DECADES),
    /**
     * ELECTRONIC_CHILL is declared after THEMES_CHILL, so codeForName("Chill") returns 92. Code
     * 1001 is reached only through nameForCode or the constant itself.
     */
    ELECTRONIC_CHILL(1001, "Chill", ELECTRONIC),

    ROOTS(1002, "Roots", null),

    /**
     * NOT_SPECIFIED has a null parent like the groups but is filtered out of topLevelGenres by
     * identity. nameForCode(99999) returns its empty name.
     */
    NOT_SPECIFIED(99999, "", null);

    /** Cached result of {@link #values()}. */
    public static final Genre[] ALL = values();

    /**
     * Numeric identifier passed to the constructor, read through getCode and compared directly in
     * nameForCode.
     */
    private int code;

    /**
     * Display text such as "Indie Rock", distinct from the constant name returned by the inherited
     * name() method, which would be "ALTERNATIVE_INDIE_ROCK".
     */
    private String name;

    /**
     * Group this genre belongs to, or null for a top-level group and for NOT_SPECIFIED. Among the
     * shown methods, only topLevelGenres reads it.
     */
    private Genre parent;

    /**
     * Enum constructors are implicitly private, so instances come only from the constant list
     * above. Each field is assigned once here.
     */
    Genre(int code, String name, Genre parent) {
        this.code = code;
        this.name = name;
        this.parent = parent;
    }

    /**
     * Returns the value that nameForCode accepts and codeForName produces. Unlike ordinal(), it
     * does not track declaration order.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the display name, which is empty for NOT_SPECIFIED and not unique, so two constants
     * can return the same text.
     */
    public String getName() {
        return name;
    }

    /**
     * Linear scan: the first constant whose code equals the argument supplies the result. Null
     * signals an unknown code, so callers must check it before using the string.
     */
    public static String nameForCode(int code) {
        // values() returns a fresh copy of the constant array on each call, in declaration order.
        for (final Genre genre : values()) {
            // Returns at the first match, so for any code held by more than one constant, the one
            // declared earlier wins.
            if (genre.code == code) return genre.name;
        }
        return null;
    }

    /**
     * Reverse of nameForCode: an exact match on the display name returns the code of the first
     * matching constant in declaration order, or -1 when none matches. Because names repeat,
     * codeForName(nameForCode(c)) can differ from c; for example, c = 287 gives "News", which then
     * gives 298.
     */
    public static int codeForName(String name) {
        // Input that Strings.isNullOrEmpty reports as null or empty returns -1 before the scan, so
        // it is never compared against NOT_SPECIFIED's empty name.
        if (Strings.isNullOrEmpty(name)) return -1;

        for (final Genre genre : values()) {
            // TextUtils.equals handles nulls and otherwise compares with String.equals, so the
            // match is case-sensitive and "indie rock" does not find "Indie Rock".
            if (TextUtils.equals(name, genre.name)) return genre.code;
        }

        // Every declared code is positive, so -1 cannot be mistaken for a real genre.
        return -1;
    }

    /**
     * Builds a new list on each call holding every constant with a null parent except
     * NOT_SPECIFIED, in declaration order. That gives 26 groups, from ALTERNATIVE through THEMES,
     * then ROOTS last because it is declared after THEMES.
     */
    public static List<Genre> topLevelGenres() {
        // 20 is only the starting capacity; the ArrayList grows as needed to hold all 26 groups.
        final List<Genre> result = new ArrayList<>(20);
        for (final Genre genre : values()) {
            // NOT_SPECIFIED is compared by identity, which is exact for enum constants. Without
            // this test, it would appear as an unnamed group.
            if ((genre.parent == null) && (genre != Genre.NOT_SPECIFIED)) result.add(genre);
        }
        // The list is built fresh on each call, so a caller that sorts or modifies it does not
        // affect later calls.
        return result;
    }

}
