package kr.co.sysavan.pinkfongid.membership.data

@Suppress("EnumEntryName")
enum class State(val code: Int) {
    /** 정상 */
    Ok(10000),

    /** 잘못된 요청 */
    HttpBadRequest(40001),
    /** 오류 */
    HttpRequestUnauthorized(40002),
    /** 요청 시간 초과 */
    HttpRequestTimeout(40005),
    /** 서버 오류 */
    ServerError(40006),
    /** 인터넷에 연결되지 않음 */
    NotConnectedToInternet(40007),

    PidAccessTokenFreshFail(50002),

    /** 구매 실패 */
    PurchaseUnavailable(60001),
    /** 구매 완료되지 않음 */
    PurchaseUserCanceled(60002),
    /** 해당 스토어에서 구매할 수 없는 상품 */
    InvalidItem(60003),
    /** 해당 스토어에서 이미 구매한 상품 */
    ItemAlreadyPurchased(60004),

    /** 구글 빌링 서비스를 사용할 수 없음 */
    GoogleBillingUnavailable(61001),
    /** 구매하지 않은 상품 */
    GoogleItemNotOwned(61002),

    /** 구매 실패 */
    AmazonBillingFailed(62001),
    /** 구매를 지원하지 않음 */
    AmazonBillingNotSupported(62002),
    /** 로그아웃 상태 */
    AmazonBillingLoggedOut(62003),

    /** unknown error */
    UnknownError(99999),

    /** http request retry failed */
    RetryOver(2002);



    /**
     * NotConnectedToInternet and RetryOver are not counted as HTTP errors.
     */
    fun isHttpError(): Boolean {
        return when (this) {
            HttpBadRequest, HttpRequestUnauthorized, HttpRequestTimeout, ServerError -> {
                true
            }
            else -> {
                false
            }
        }
    }

    companion object {
        /**
         * Order matters: 400, 401 and 408 must be matched before the 400..599 range, or they would
         * map to ServerError. Any code outside 400..599 throws, so never pass a success code here.
         */
        fun httpCodeAsState(code: Int): State {
            return when(code) {
                400 -> HttpBadRequest
                401 -> HttpRequestUnauthorized
                408 -> HttpRequestTimeout
                in 400..599 -> ServerError
                else -> throw IllegalArgumentException()
            }
        }
    }
}
