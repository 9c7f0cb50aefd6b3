package flipboard.service

import flipboard.io.ConnectivityMonitor
import flipboard.model.FlapObjectResult

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type

/**
 * Makes the Retrofit [Api] for FlapClient's baseUrl, on ConnectivityMonitor's client. It is made
 * on first use and made again when baseUrl has changed (the "server_baseurl" setting).
 */
object ApiManager {
    private var api: Api? = null
    private var apiBaseUrl: String? = null

    @JvmStatic
    @Synchronized
    fun getApi(): Api {
        val baseUrl = FlipboardManager.instance.baseUrl
        return api?.takeIf { baseUrl == apiBaseUrl } ?: create(baseUrl).also {
            api = it
            apiBaseUrl = baseUrl
        }
    }

    private fun create(baseUrl: String): Api {
        // Retrofit resolves the relative endpoint paths against a base url that ends in '/'
        val base = HttpUrl.get(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        val client = ConnectivityMonitor.getClient().newBuilder()
                .addInterceptor(AuthUrlInterceptor(base))
                .build()
        return Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(FlapResultConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api::class.java)
    }

    /**
     * Turns an answer whose "success" is false into an error with its "errormessage", so it reaches
     * the subscriber's onError as FlapClient's requests pass it to onError.
     */
    private class FlapResultConverterFactory : Converter.Factory() {
        override fun responseBodyConverter(type: Type, annotations: Array<Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
            if (!FlapObjectResult::class.java.isAssignableFrom(getRawType(type))) {
                return null
            }
            val gson = retrofit.nextResponseBodyConverter<FlapObjectResult<*>>(this, type, annotations)
            return Converter<ResponseBody, FlapObjectResult<*>> { body ->
                gson.convert(body)?.also { if (!it.success) throw ConnectivityMonitor.ApiException(it.errormessage) }
            }
        }
    }

    /**
     * Rewrites each request's url to the form FlapClient's buildAuthUrl gives: the endpoint path
     * with the user id appended and the common parameters, then the request's own parameters.
     */
    private class AuthUrlInterceptor(private val base: HttpUrl) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val path = "/" + request.url().encodedPath().removePrefix(base.encodedPath())
            val manager = FlipboardManager.instance
            var url = manager.buildAuthUrl(path, manager.user)
            request.url().encodedQuery()?.let { url += "&$it" }
            return chain.proceed(request.newBuilder().url(url).build())
        }
    }
}
