// Script of the article pages (loaded from the app's assets).

// Hides the page's share panel, the element with id "sharePanel".
function hideSharePanel() {
    var panel = document.getElementById('sharePanel');
    if (panel) {
        panel.style.display = 'none';
    }
}
