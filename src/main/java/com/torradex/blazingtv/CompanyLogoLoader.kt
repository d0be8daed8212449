package com.torradex.blazingtv

import android.widget.ImageView

/** Shows a [TileArt] label tile with the company name as its logo. */
internal class CompanyLogoLoader(
    private val logo: ImageView,
    private val activity: DetailActivity,
    private val company: RichMetaClient.Company,
    private val logoWidth: Int,
    private val logoHeight: Int,
) : () -> Unit {
    /**
     * Lets the loader be passed wherever a () -> Unit callback is expected.
     */
    override fun invoke() = loadLogo()

    private fun loadLogo() {
        // Sized from the given logo bounds, not from the ImageView's measured size.
        logo.setImageDrawable(TileArt.forLabel(activity, company.name, logoWidth, logoHeight))
    }
}
