/*
 * Gathers icon glyphs as compile-time string constants, each a single escaped character under a
 * readable name, so screens can write `Ph.heart` instead of a raw escape. The object holds no
 * state and no logic. A value only becomes a visible icon when it is drawn with a font that has a
 * glyph at that character, such as the icon string that IconBadge passes to PhosphorIcon.
 */
package com.example.falalapp.ui.component

/**
 * Catalogo de iconos Phosphor por nombre descriptivo.
 */
object Ph {
    const val forkKnife = "\uE262"
    const val tag = "\uE478"
    const val flowerLotus = "\uE6CC"
    const val sparkle = "\uE6A2"
    const val graduationCap = "\uE62C"
    const val gridFour = "\uE296"
    const val soccerBall = "\uE716"
    const val personSimpleRun = "\uE730"
    const val deviceMobile = "\uE1E0"
    const val lightning = "\uE2DE"
    const val gameController = "\uE26E"
    const val house = "\uE2C2"
    const val wrench = "\uE5D4"

    /**
     * Because these are `const val`, callers get them inlined at compile time. Changing a code
     * here therefore takes effect only where callers are recompiled. It also lets these names
     * appear in annotations or as `when` branch constants.
     */
    const val plus = "\uE3D8"
    const val x = "\uE4F6"
    const val minus = "\uE334"
    const val check = "\uE182"
    const val magnifyingGlass = "\uE30C"
    const val arrowLeft = "\uE058"
    const val caretRight = "\uE13A"
    const val caretUp = "\uE126"
    const val caretDown = "\uE124"
    const val heart = "\uE2A8"
    const val star = "\uE44E"
    const val clock = "\uE1A4"
    const val mapPin = "\uE316"
    const val globe = "\uE280"
    const val instagramLogo = "\uE2D6"
    const val whatsappLogo = "\uE4EE"
    const val facebookLogo = "\uE24E"
    const val phone = "\uE3B8"
    const val phoneCall = "\uE3C2"
    const val envelope = "\uE232"
    const val gear = "\uE268"
    const val trash = "\uE4A6"
    const val pencilSimple = "\uE3B4"
    const val share = "\uE406"
    const val calendarBlank = "\uE10A"
    const val camera = "\uE10E"
    const val images = "\uE836"
    const val warningCircle = "\uE4E2"
    const val checkCircle = "\uE184"
    const val circle = "\uE18A"
    const val storefront = "\uE470"
    const val lifebuoy = "\uE63A"
    const val money = "\uE588"
    const val eye = "\uE220"
    const val handshake = "\uE582"
    const val lock = "\uE2FA"
    const val cloudUpload = "\uE1B0"
    const val arrowsClockwise = "\uE094"

    /**
     * The order and grouping of declarations in this object have no effect on any value; blank
     * lines only separate related names for readers.
     */
    const val spinner = "\uE66A"
    const val floppyDisk = "\uE248"
    const val squaresFour = "\uE464"

    const val coins = "\uE78E"
    const val fileText = "\uE23A"
    const val arrowsLeftRight = "\uE0A0"
    const val bank = "\uE0B4"
    const val creditCard = "\uE1D2"
    const val wallet = "\uE68A"
    const val calendarCheck = "\uE712"

    const val paperPlaneTilt = "\uE398"

    const val videoCamera = "\uE4DA"

    const val bell = "\uE0CE"
    const val list = "\uE2F6"
    const val users = "\uE4D6"
    const val archiveBox = "\uE00E"

    const val suitcase = "\uE478"

    const val bookmarkSimple = "\uE0D6"
    const val chartBar = "\uE150"

    const val shieldCheck = "\uE40C"
    const val chatDots = "\uE170"
    const val chatCircle = "\uE168"
    const val chatCircleDots = "\uE16C"
    const val chats = "\uE17C"
    const val chatsCircle = "\uE17E"
    const val mapTrifold = "\uE31A"
    const val gift = "\uE276"

    const val imageSquare = "\uE2CC"

    const val handTap = "\uEC90"

    /**
     * This name has a suffix because `package` is a hard keyword in Kotlin and cannot be used as a
     * plain identifier without backticks.
     */
    const val packageIcon = "\uE39A"

    const val signOut = "\uE410"

    const val cameraPlus = "\uEC58"
    const val user = "\uE4C2"
    const val sealCheck = "\uE606"

    const val ticket = "\uE490"
    const val timer = "\uE492"
    const val chartLine = "\uE154"
    const val buildings = "\uE102"
    const val baby = "\uE774"
    const val trendUp = "\uE4AE"
    const val cardholder = "\uE120"
    const val pauseCircle = "\uE3A0"
    const val arrowSquareOut = "\uE5DE"

    const val info = "\uE2CE"

    const val maskHappy = "\uE9F4"

    /**
     * From here the names are kept in alphabetical order. Declaring the same property name twice
     * in one object is a compile error in Kotlin, so a new entry must use a fresh name.
     */
    const val calendarX = "\uE10C"
    const val compass = "\uE1C2"
    const val currencyDollar = "\uE550"
    const val devices = "\uEBA4"
    const val dotsThree = "\uE1FE"
    const val dotsThreeVertical = "\uE208"
    const val headset = "\uE584"
    const val megaphone = "\uE324"
    const val microphone = "\uE326"
    const val play = "\uE3D0"
    const val playCircle = "\uE3D2"
    const val plusCircle = "\uE3D6"
    const val question = "\uE3E2"
    const val send = "\uE400"
    const val shield = "\uE40A"
    const val stop = "\uE46C"
    const val target = "\uE486"
    const val thumbsUp = "\uE48E"
    const val toggleLeft = "\uE674"
    const val toggleRight = "\uE676"
    const val trophy = "\uE67E"
    const val usersThree = "\uE68E"
    const val wifiHigh = "\uE4EA"
}
