/*
 * Translates uppercase device identifiers into display product names, and holds a separate list of
 * identifiers tied to an update mode. Keys are uppercase and may contain hyphens or spaces, while
 * the mapped names keep mixed case, so callers must look up the uppercase form. Each identifier in
 * updateModeDeviceList is also a key of filterDeviceMap.
 */
package com.ralvanix.ota.utils

/**
 * Wrapper holding only the product name that is shown for a matched identifier.
 */
class FilterDevice(val productName: String) {

}

/**
 * Lookup is an exact string match on the key, so an identifier that is not listed yields null from
 * get. Two shortened keys are aliases for their full forms: both "SZ-STUDIOPAD-MIN" and
 * "SZ-STUDIOPAD-MINI" give "SZ-STUDIOPAD-MINI", and "SZ-STUDIOKEY25-M" gives
 * "SZ-STUDIOKEY25-MINI". mapOf keeps insertion order when the map is iterated.
 */
val filterDeviceMap = mapOf(
    "FOOTCTRL" to FilterDevice("FootCtrl"),

    "CUBETURNER" to FilterDevice("CubeTurner"),

    "LOOPERPRO" to FilterDevice("LooperPro"),

    "LOOPERMINI" to FilterDevice("LooperMini"),

    "LPCBA" to FilterDevice("LPCBA"),

    "LOOPERAUTO" to FilterDevice("LooperAuto"),

    "MIDIPORTA" to FilterDevice("MidiPortA"),

    "MIDIPORTB" to FilterDevice("MidiPortB"),

    "LOOPERDRUM" to FilterDevice("LooperDrum"),

    "LOOPERDRUMX" to FilterDevice("LooperDrumX"),

    "LOOPERDRUMX2" to FilterDevice("LooperDrumX2"),

    "LOOPERPARTNER" to FilterDevice("LooperPartner"),

    "DRUMBUDDY" to FilterDevice("DrumBuddy"),

    "DRUMBUDDYV2" to FilterDevice("DrumBuddyV2"),

    "LOOPERDRUMV2" to FilterDevice("LooperDrumV2"),

    "SMK25" to FilterDevice("SMK25"),

    "VMK25" to FilterDevice("VMK25"),

    "SMK25V2" to FilterDevice("SMK25V2"),

    "LOOPERPROX" to FilterDevice("LooperProX"),

    "LOOPERAUTOX" to FilterDevice("LooperAutoX"),

    "IR-BOX" to FilterDevice("IR-BOX"),

    "SMK25MINI" to FilterDevice("SMK25Mini"),

    "MINIKEY25" to FilterDevice("MiniKey25"),

    "SMK25II" to FilterDevice("SMK25II"),

    "VMK25PRO" to FilterDevice("VMK25Pro"),

    "OXYGEN-25" to FilterDevice("OxyGen-25"),

    "SMC-MIXER" to FilterDevice("SMC-Mixer"),

    "VMX8" to FilterDevice("VMX8"),

    "SMC-PAD" to FilterDevice("SMC-PAD"),

    "VMP16" to FilterDevice("VMP16"),

    "WPTP-2" to FilterDevice("WPTP-2"),

    "RJMICRO25" to FilterDevice("RJMICRO25"),

    "TURNERPRO" to FilterDevice("TurnerPro"),

    "FOOTCTRLPLUS" to FilterDevice("FootCtrlPlus"),

    "SMARTKEY25" to FilterDevice("SMARTKEY25"),

    "IMPULSE-R" to FilterDevice("IMPULSE-R"),

    "SMARTCON" to FilterDevice("SMARTCON"),

    "SMARTPAD" to FilterDevice("SMARTPAD"),

    "SMC-PAD POCKET" to FilterDevice("SMC-PAD Pocket"),

    "STARRYPAD MINI" to FilterDevice("STARRYPAD MINI"),

    "MAESTROCTL" to FilterDevice("MAESTROCTL"),

    "FS-1" to FilterDevice("FS-1"),

    "SZ-STUDIOPAD-MINI" to FilterDevice("SZ-STUDIOPAD-MINI"),
    "SZ-STUDIOPAD-MIN" to FilterDevice("SZ-STUDIOPAD-MINI"),

    "SZ-STUDIOPAD16" to FilterDevice("SZ-STUDIOPAD16"),

    "SZ-STUDIOKEY25" to FilterDevice("SZ-STUDIOKEY25"),

    "SZ-STUDIOKEY25-MINI" to FilterDevice("SZ-STUDIOKEY25-MINI"),
    "SZ-STUDIOKEY25-M" to FilterDevice("SZ-STUDIOKEY25-MINI"),

    "SZ-STUDIOFADE8" to FilterDevice("SZ-STUDIOFADE8"),

    "STARRYCTRL" to FilterDevice("STARRYCTRL"),

    "DLP-1" to FilterDevice("DLP-1"),

    "GAM-10" to FilterDevice("GAM-10"),

    "AIRMINI" to FilterDevice("AIRMINI"),

    "STARRYPAD PRO" to FilterDevice("STARRYPAD PRO"),

    "BEAM CONTROL" to FilterDevice("BEAM Control"),

    "KEYSTUDIO MINI" to FilterDevice("KEYSTUDIO MINI"),

    "KEYSTUDIO 25" to FilterDevice("KEYSTUDIO 25"),
)

/**
 * A top-level mutable ArrayList, so any caller can change it for the whole process. It repeats the
 * map's shortened alias "SZ-STUDIOKEY25-M" next to the full key, so a check against this list
 * matches either form.
 */
val updateModeDeviceList = arrayListOf(
    "SMK25V2",
    "OXYGEN-25",
    "SMARTKEY25",
    "VMK25",
    "SMK25",
    "SMK25II",
    "SZ-STUDIOKEY25",
    "SMK25MINI",
    "SZ-STUDIOKEY25-MINI",
    "SZ-STUDIOKEY25-M",
)
