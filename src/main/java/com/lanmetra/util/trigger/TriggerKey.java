/*
 * Names where a trigger can be attached. Gson maps each JSON string to its constant.
 */
package com.lanmetra.util.trigger;

import com.google.gson.annotations.SerializedName;

/**
 * The places a trigger (a showcase) can be bound to, as named by the setup's "trigger_key".
 */
public enum TriggerKey {
  @SerializedName("sidemenu")
  SIDEMENU,

  @SerializedName("googlecast")
  GOOGLECAST
}
