/*
 * Wraps homeScreenOpenInApp as a two-argument function object that fixes vm and baseUrl, so
 * callers pass only the discipline code and org id.
 */
package co.za.valretra.app.ui

internal class HomeScreenOpenInAppRef(
    private val vm: AuthViewModel,
    private val baseUrl: String,
) : Function2<String, String, Unit> {
    override fun invoke(
        disciplineCode: String,
        orgId: String,
    ) {
        homeScreenOpenInApp(
            vm = vm,
            baseUrl = baseUrl,
            disciplineCode = disciplineCode,
            orgId = orgId
        )
    }
}
