package io.connect.app.core.api

/** The caller's own referral invite. */
data class InviteInfo(
    val code: String,
    val link: String,
    val rewardDays: Int,
    val inviteeTrialDays: Int,
    val inviteeTrialGb: Int,
    val maxRewards: Int,
    val windowDays: Int,
)
