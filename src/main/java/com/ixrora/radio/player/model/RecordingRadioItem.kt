/*
 * A Radio that also carries the path of a recorded file, empty by default.
 */
package com.ixrora.radio.player.model

import com.ixrora.radio.models.Radio

class RecordingRadioItem(val path: String = "") : Radio()
