/*
 * Turns query strings into search results for the UI. Each new value of searchQuery makes
 * searchResult switch to a fresh repository search and stop following the previous one. As a
 * result, only the latest query's result reaches observers.
 */
package at.orf.android.search.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap
import at.orf.android.api.Resource
import at.orf.android.search.models.SearchResponse
import at.orf.android.search.repository.SearchRepository

class SearchViewModel(private val searchRepository: SearchRepository) : ViewModel() {

    val searchQuery = MutableLiveData<String>()

    val searchResult: LiveData<Resource<SearchResponse>> = searchQuery.switchMap {
        if (it.isEmpty()) null else searchRepository.search(it)
    }

    fun search(query: String) {
        searchQuery.value = query
    }

    fun resetSearch() {
        // Clearing sets an empty string, which drops the running search and starts none.
        searchQuery.value = ""
    }
}
