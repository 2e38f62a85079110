/*
 * Renders a ledger summary table inside a column: a header row, one clickable row per shown party,
 * and a totals row. Incoming transactions are summed by party name and paired with each party's
 * commitment for the selected year up to endM. Rows are then sorted by that commitment, largest
 * first. Totals build up while the rows are drawn, so the footer covers exactly the rows shown.
 * Tapping a row writes that party into stmtParty for the caller to act on.
 */
package ir.fennoria.smsledger

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Reading year.value during composition means a change to year recomposes this table. When
 * anyCommit is false, the commitment column disappears from every row and the total balance is
 * left out of the footer.
 */
@Composable
fun ColumnScope.ReportCardContent(
    list: List<Tx>,
    shownParties: List<Party>,
    anyCommit: Boolean,
    endM: Int,
    year: MutableState<Int>,
    stmtParty: MutableState<Party?>,
) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("عنوان حساب", Modifier.weight(2.2f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (anyCommit) Text("تعهد", Modifier.weight(1.3f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("واریز", Modifier.weight(1.5f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("مانده", Modifier.weight(1.4f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        // These start at zero on every composition, so totals never carry over between
        // recompositions.
        var totC = 0L; var totP = 0L; var totO = 0L
        // Sum of incoming payments per party name
        val paidByParty = list.filter { it.income && it.party.isNotBlank() }
            .groupBy { it.party }.mapValues { (_, v) -> v.sumOf { it.amount } }
        // A party with no matching income gets 0 paid. Matching is by name, so two parties with
        // the same name share one paid total.
        shownParties.map { p -> Triple(p, p.commitmentUntil(year.value, endM, System.currentTimeMillis()), paidByParty[p.name] ?: 0L) }
            .sortedByDescending { it.second }.forEach { (p, committed, paid) ->
                totC += committed; totP += paid; totO += p.opening
                // The opening balance adds to what is owed. For example, committed 500, opening
                // 100 and paid 450 give 150, shown in bold red; paid 600 gives -100, shown as
                // settled in green.
                val owed = committed + p.opening - paid
                Row(Modifier.fillMaxWidth().clickable { stmtParty.value = p }.padding(vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(p.name, Modifier.weight(2.2f), fontSize = 13.sp)
                    if (anyCommit) Text(if (committed > 0) fa(committed) else "—", Modifier.weight(1.3f), color = Color.Gray, fontSize = 12.sp)
                    Text(fa(paid), Modifier.weight(1.5f), color = Green, fontSize = 12.sp)
                    // Without commitments the balance cell shows a dash, but its colour still
                    // follows the sign of owed.
                    Text(if (anyCommit) (if (owed > 0) fa(owed) else "تسویه ✓") else "—", Modifier.weight(1.4f),
                        color = if (owed > 0) Red else Green, fontSize = 12.sp, fontWeight = if (owed > 0) FontWeight.Bold else FontWeight.Normal)
                }
            }
        HorizontalDivider(Modifier.padding(vertical = 4.dp))
        Row(Modifier.fillMaxWidth()) {
            Text("جمع:", Modifier.weight(2.2f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (anyCommit) Text(fa(totC), Modifier.weight(1.3f), fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(fa(totP), Modifier.weight(1.5f), color = Green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (anyCommit) {
                // This equals the sum of every row's owed, negatives included, so one party's
                // overpayment lowers the overall total.
                val tot = totC + totO - totP
                Text(fa(tot), Modifier.weight(1.4f), color = if (tot > 0) Red else Green, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
