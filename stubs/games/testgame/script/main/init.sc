[position layer=message0 page=fore left=0 top=440 width=800 height=160 color=000000 opacity=128 visible=true]
[image storage=titleImg layer=base page=fore visible=true]
テストゲームを準備しました。[l]
