(function () {
    if (window.flipbookMessageHooked) {
        return;
    }
    window.flipbookMessageHooked = true;
    window.addEventListener('message', function (event) {
        if (window.flipbookMessage) {
            window.flipbookMessage.message(String(event.data));
        }
    }, false);
})()
