package app.net

class NullResponseHandler : ResponseHandler
{
    // Always returns null, whatever the request or response.
    override fun handleResponse(request: RequestContext?, response: HttpResponse): HttpRequest?
    {
        return null
    }
}
